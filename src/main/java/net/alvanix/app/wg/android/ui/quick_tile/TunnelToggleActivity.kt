/*
 * Toggles a VPN tunnel without showing any screen of its own. On creation it reads the running
 * tunnel id from the backend and the last used id from the repository. A running tunnel is
 * stopped; otherwise the stored last tunnel is started. If VPN consent is still needed, the tunnel
 * waits in pendingTunnelToStart until the permission launcher reports back. Starting also asks the
 * quick tile service to refresh, and the activity finishes once the toggle is done.
 */
package net.alvanix.app.wg.android.ui.quick_tile

import android.content.ComponentName
import android.net.VpnService
import android.os.Bundle
import android.service.quicksettings.TileService
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import net.alvanix.app.wg.android.core.tunnel.TunnelsController
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.repository.tunnels.TunnelsRepository
import timber.log.Timber

@AndroidEntryPoint
class TunnelToggleActivity : Hilt_TunnelToggleActivity() {
    @Inject
    lateinit var tunnelsController: TunnelsController

    @Inject
    lateinit var tunnelsRepository: TunnelsRepository

    /**
     * Set just before the consent screen opens, so the launcher callback knows which tunnel to
     * start; it is held only in this instance's memory.
     */
    private var pendingTunnelToStart: Tunnel? = null

    // Starts the pending tunnel once the VPN permission screen returns with the permission;
    // declined, or with no pending tunnel, there is nothing to start
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            pendingTunnelToStart?.takeIf { result.resultCode == RESULT_OK }?.let {
                lifecycleScope.launch { startTunnel(it) }
            } ?: finish()
        }

    private suspend fun startTunnel(tunnel: Tunnel) {
        tunnelsController.setTunnelUp(tunnel, true)
        // Asks the system to put QuickTileService in its listening state so the tile can redraw
        // with the new tunnel status.
        TileService.requestListeningState(
            this@TunnelToggleActivity, ComponentName(
                this@TunnelToggleActivity,
                QuickTileService::class.java
            )
        )
        finish()
    }

    private suspend fun stopTunnel(tunnelId: TunnelId) {
        tunnelsController.setTunnelDown(tunnelId)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stop the running tunnel if there is one, otherwise start the last used one
        lifecycleScope.launch {
            // firstOrNull takes one snapshot of each flow and yields null when the flow ends
            // without emitting.
            val currentTunnelId = tunnelsController.backendController.currentTunnelId.firstOrNull()
            val savedTunnelId = tunnelsRepository.lastTunnelId.firstOrNull()

            if (currentTunnelId == null && savedTunnelId == null) {
                Timber.w("Not tunnels to toggle. Invalid state")
                finish()
                return@launch
            }

            currentTunnelId?.let {
                stopTunnel(it)
                return@launch
            }

            // Never null here: the case with both ids null has already finished, and a running
            // tunnel has already returned.
            val lastTunnelId = savedTunnelId ?: return@launch
            // A last tunnel that is no longer stored leaves nothing to start.
            val tunnelToStart = tunnelsRepository.localDataStore.fetchTunnel(lastTunnelId) ?: return@launch finish()

            // Returns null when the app already holds VPN consent; otherwise it returns the system
            // consent intent.
            val intent = VpnService.prepare(this@TunnelToggleActivity)
            if (intent != null) {
                pendingTunnelToStart = tunnelToStart
                vpnPermissionLauncher.launch(intent)
                return@launch
            }

            startTunnel(tunnelToStart)
        }
    }
}
