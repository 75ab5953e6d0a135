package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.Serializable

/**
 * Each vnext entry is decoded by its "protocol" field; empty lists decode.
 */
@Serializable
data class VlessTunnelOutboundsSettingsDto(
    val vnext: List<VlessTunnelOutboundsConfigDto>
)
