/*
 * Holds one decoded inbound entry; its listen address comes from the JSON key "listen".
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelInboundsConfigDto(
    @SerialName("listen") val ip2Listen: String,
    val port: Int,
    val protocol: String,
    val settings: VlessTunnelInboundsSettingsDto
)
