/*
 * Holds VLESS tunnel settings read by kotlinx.serialization, with the JSON key "log" feeding
 * logConfig, and build turns them into a VlessTunnelConfig. The log, routing and inbound parts are
 * copied field by field here, while each outbound converts itself through its own build.
 */
package net.alvanix.app.wg.android.model.dto

import net.alvanix.app.wg.android.data.model.vless.VlessTunnelConfig
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelInboundsConfig
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelInboundsSettings
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelLogConfig
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelRoutingConfig
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelRoutingRule

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelConfigDto(
    @SerialName("log")
    val logConfig: VlessTunnelLogConfigDto,
    val routing: VlessTunnelRoutingConfigDto,
    val inbounds: List<VlessTunnelInboundsConfigDto>,
    val outbounds: List<VlessTunnelOutboundsConfigDto>,
) {
    /**
     * Starts from an empty config and sets its four sections one after another; map keeps list
     * order, so rules and inbounds stay in input order.
     */
    fun build(): VlessTunnelConfig {
        val config = VlessTunnelConfig()
        config.logConfig = VlessTunnelLogConfig(logConfig.logLevel)
        config.routing = VlessTunnelRoutingConfig(
            routing.domainStrategy,
            routing.rules.map { rule ->
                VlessTunnelRoutingRule(
                    rule.type,
                    rule.ips,
                    rule.outboundTag,
                )
            }
        )
        // Each inbound yields one config, and its nested settings become a new
        // VlessTunnelInboundsSettings built from auth, ip and udp.
        config.inbounds = inbounds.map { inbound ->
            VlessTunnelInboundsConfig(
                inbound.ip2Listen,
                inbound.port,
                inbound.protocol,
                VlessTunnelInboundsSettings(
                    inbound.settings.auth,
                    inbound.settings.ip,
                    inbound.settings.udp,
                )
            )
        }
        // An empty outbounds list gives an empty list here.
        config.outbounds = outbounds.map { it.build() }
        return config
    }
}
