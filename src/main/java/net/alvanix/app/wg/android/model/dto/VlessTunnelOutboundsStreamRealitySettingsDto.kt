package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.Serializable

/**
 * A Data Transfer Object representing the serializable structure of a JSON
 * object.
 */
@Serializable
data class VlessTunnelOutboundsStreamRealitySettingsDto(
    val show: Boolean,
    val fingerprint: String,
    val serverName: String,
    val publicKey: String,
    val shortId: String,
    val spiderX: String
)
