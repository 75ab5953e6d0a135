package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.Serializable

/**
 * Elements are polymorphic, so each carries its "protocol" discriminator in JSON.
 */
@Serializable
data class VlessTunnelOutboundsSettings(
    val vnext: List<VlessTunnelOutboundsConfig>
)
