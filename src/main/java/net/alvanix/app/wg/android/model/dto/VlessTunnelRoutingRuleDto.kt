/*
 * Serializable routing rule pairing a type and an IP list with an outboundTag.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelRoutingRuleDto(
    val type: String,
    @SerialName("ip") val ips: List<String>,
    val outboundTag: String
)
