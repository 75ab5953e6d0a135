/*
 * Serializable user entry carrying an id, flow and encryption value as strings.
 */
package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelOutboundsVnextUser(
    val id: String,
    val flow: String,
    val encryption: String,
)
