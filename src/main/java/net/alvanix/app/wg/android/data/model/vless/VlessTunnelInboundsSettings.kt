/*
 * Serializable inbound settings holding an auth string, an IP string and a UDP flag.
 */
package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelInboundsSettings(
    val auth: String,
    val ip: String,
    val udp: Boolean
)
