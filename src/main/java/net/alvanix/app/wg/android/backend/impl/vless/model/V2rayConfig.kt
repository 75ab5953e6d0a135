/*
 * Extends the VLESS tunnel config with the tunnel's name, giving a serializable object built from
 * a tunnel and its config.
 */
package net.alvanix.app.wg.android.backend.impl.vless.model

import kotlinx.serialization.Serializable
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelConfig

@Serializable
class V2rayConfig : VlessTunnelConfig() {

    /**
     * lateinit, so reading tunnelName before create sets it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tunnelName: String

    companion object {

        /**
         * Takes only logConfig, routing, inbounds and outbounds from the given config; any other
         * inherited fields keep the values a fresh V2rayConfig starts with.
         */
        fun create(tunnel: Tunnel, config: VlessTunnelConfig): V2rayConfig {
            return V2rayConfig().also {
                it.tunnelName = tunnel.id.name
                it.logConfig = config.logConfig
                it.routing = config.routing
                it.inbounds = config.inbounds
                it.outbounds = config.outbounds
            }
        }
    }
}
