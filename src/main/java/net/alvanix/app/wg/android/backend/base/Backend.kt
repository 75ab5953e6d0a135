/*
 * Declares the suspending contract for a tunnel backend: bring a named tunnel up with its config,
 * take a tunnel down by id, and report traffic totals.
 */
package net.alvanix.app.wg.android.backend.base

import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfig
import net.alvanix.app.wg.android.data.model.common.Result
import net.alvanix.app.wg.android.data.model.common.TransferStatistic
import net.alvanix.app.wg.android.data.model.common.TunnelId

/**
 * Tunnel operations suspend; getStatistic answers TransferStatistic.Null when nothing is known.
 */
interface Backend {

    suspend fun setTunnelUp(
        tunnelName: String,
        tunnel: Tunnel,
        tunnelConfig: TunnelConfig,
    ): Result<Unit>

    suspend fun setTunnelDown(
        tunnelId: TunnelId
    ): Result<Unit>

    /**
     * The call takes no tunnel argument, so the caller cannot choose which tunnel the returned
     * statistic covers.
     */
    suspend fun getStatistic(): TransferStatistic
}
