/*
 * Defines the contract for tunnel control: three observable streams (the last tunnel id, the id of
 * the tunnel now up, and traffic statistics) plus suspend calls that bring a given tunnel up with
 * its configs or take one down by id, each reporting its outcome as a Result.
 */
package net.alvanix.app.wg.android.backend.base

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs
import net.alvanix.app.wg.android.data.model.common.Result
import net.alvanix.app.wg.android.data.model.common.Statistic
import net.alvanix.app.wg.android.data.model.common.TunnelId

/**
 * The tunnel control that TunnelsController and the screens use.
 */
interface BackendController {
    val lastTunnelId: StateFlow<TunnelId?>

    /**
     * The id of the tunnel that is up (running, failed or without connectivity), null when down.
     */
    val currentTunnelId: Flow<TunnelId?>

    val statistic: StateFlow<Statistic>

    suspend fun setTunnelUp(tunnel: Tunnel, configs: TunnelConfigs, handleInitFailure: Boolean): Result<Unit>

    suspend fun setTunnelDown(tunnelId: TunnelId): Result<Unit>
}
