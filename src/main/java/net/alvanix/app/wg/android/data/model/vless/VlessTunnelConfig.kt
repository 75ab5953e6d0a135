/*
 * Holds a serializable tunnel config whose log, routing, inbound and outbound sections are
 * assigned after construction, with equality and hashing on matching fields.
 */
package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.alvanix.app.wg.android.data.model.base.TunnelConfig

@Serializable
open class VlessTunnelConfig : TunnelConfig {
    /**
     * Reading any of these lateinit fields before assignment throws
     * UninitializedPropertyAccessException, and so does equals or hashCode.
     */
    @SerialName("log")
    lateinit var logConfig: VlessTunnelLogConfig
    lateinit var routing: VlessTunnelRoutingConfig
    lateinit var inbounds: List<VlessTunnelInboundsConfig>
    lateinit var outbounds: List<VlessTunnelOutboundsConfig>

    /**
     * Throws NoSuchElementException if no inbound uses "socks"; if several do, the first in list
     * order wins.
     */
    val socksInbounds: VlessTunnelInboundsConfig
        get() = inbounds.first { it.protocol == "socks" }

    /**
     * Only the log level of the log config takes part.
     */
    override fun equals(other: Any?): Boolean {
        return other is VlessTunnelConfig && logConfig.logLevel == other.logConfig.logLevel &&
            routing == other.routing && inbounds == other.inbounds && outbounds == other.outbounds
    }

    override fun hashCode(): Int {
        // Hashes only logLevel from the log config, as equals does.
        var result = logConfig.logLevel.hashCode() * 31
        result += routing.hashCode()
        result += inbounds.hashCode()
        result += outbounds.hashCode()
        return result
    }
}
