package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.Serializable

/**
 * A Data Transfer Object representing the serializable structure of a JSON
 * object.
 */
@Serializable
data class VlessTunnelOutboundsVnextSettingsDto(
    val address: String,
    val port: Int,
    val users: List<VlessTunnelOutboundsVnextUserDto>
)
