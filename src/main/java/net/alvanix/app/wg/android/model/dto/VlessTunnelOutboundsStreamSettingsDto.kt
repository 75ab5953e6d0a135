package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.Serializable

/**
 * A Data Transfer Object representing the serializable structure of a JSON
 * object.
 */
@Serializable
data class VlessTunnelOutboundsStreamSettingsDto(
    val network: String,
    val security: String,
    val realitySettings: VlessTunnelOutboundsStreamRealitySettingsDto
)
