/*
 * Serializable user entry whose id, flow and encryption serialize under their property names.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelOutboundsVnextUserDto(
    val id: String,
    val flow: String,
    val encryption: String
)
