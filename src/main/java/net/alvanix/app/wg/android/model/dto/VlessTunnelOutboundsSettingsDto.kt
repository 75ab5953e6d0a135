package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.Serializable

/**
 * Each vnext entry is a server with its users; empty lists decode.
 */
@Serializable
data class VlessTunnelOutboundsSettingsDto(
    val vnext: List<VlessTunnelOutboundsVnextSettingsDto>
)
