/*
 * Serializable inbound settings holding auth and ip strings plus a udp flag.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelInboundsSettingsDto(
    val auth: String,
    val ip: String,
    val udp: Boolean
)
