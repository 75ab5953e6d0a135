package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import java.io.File
import kotlinx.coroutines.withContext
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs

internal suspend fun FilesTunnelsDataStore.saveTunnelResult(
    tunnel: Tunnel,
    folder: File,
    configs: TunnelConfigs
): Pair<Tunnel, Boolean> {
    val tunnelId = tunnel.id
    return withContext(appDispatchers.io) {
        executeIO(
            block = { saveTunnelConfigs(tunnelId, folder, configs) },
            cleanupOnErrorBlock = { cleanupTunnelConfigs(tunnelId, folder) },
            fallback = { e -> logSaveConfigError(e, tunnelId) }
        )
    }.run {
        // Pairing with the tunnel lets callers tell which saves succeeded.
        tunnel to this
    }
}
