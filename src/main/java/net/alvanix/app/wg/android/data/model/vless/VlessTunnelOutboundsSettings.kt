package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.Serializable

/**
 * Each vnext entry is a server with its users.
 */
@Serializable
data class VlessTunnelOutboundsSettings(
    val vnext: List<VlessTunnelOutboundsVnextSettings>
)
