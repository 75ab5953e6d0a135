/*
 * Serializable routing rule whose address list is read and written under the key ip, not ips.
 */
package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelRoutingRule(
    val type: String,
    @SerialName("ip") val ips: List<String>,
    val outboundTag: String,
)
