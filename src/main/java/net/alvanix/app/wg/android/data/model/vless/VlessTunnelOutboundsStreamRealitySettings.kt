/*
 * Serializable value for the reality settings nested inside VlessTunnelOutboundsStreamSettings.
 */
package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any is missing.
 */
@Serializable
data class VlessTunnelOutboundsStreamRealitySettings(
    val show: Boolean,
    val fingerprint: String,
    val serverName: String,
    val publicKey: String,
    val shortId: String,
    val spiderX: String,
)
