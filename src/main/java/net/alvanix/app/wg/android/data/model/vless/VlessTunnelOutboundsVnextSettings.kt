/*
 * Serializable server entry with an address, an integer port and a list of users, each decoded as
 * VlessTunnelOutboundsVnextUser.
 */
package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelOutboundsVnextSettings(
    val address: String,
    val port: Int,
    val users: List<VlessTunnelOutboundsVnextUser>,
)
