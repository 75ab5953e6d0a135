package net.alvanix.app.wg.android.backend.base

import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfig
import net.alvanix.app.wg.android.data.model.common.TunnelId

/**
 * Tunnel operations suspend; results are untyped, and getStatistic may return null.
 */
interface Backend {

    suspend fun setTunnelUp(
        tunnelName: String,
        tunnel: Tunnel,
        tunnelConfig: TunnelConfig,
    ): Any

    suspend fun setTunnelDown(
        tunnelId: TunnelId
    ): Any

    suspend fun getStatistic(): Any?
}
