package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Users stay raw JsonElement, so their contents are never checked when decoding.
 */
@Serializable
data class VlessTunnelOutboundsVnextSettings(
    val address: String,
    val port: Int,
    val users: List<JsonElement>,
)
