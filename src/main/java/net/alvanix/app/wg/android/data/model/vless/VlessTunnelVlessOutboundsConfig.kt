/*
 * A VLESS outbound, one variant of VlessTunnelOutboundsConfig, that kotlinx.serialization tags as
 * "vless" and compares by value over its two settings objects.
 */
package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vless")
class VlessTunnelVlessOutboundsConfig(
    val settings: VlessTunnelOutboundsSettings,
    val streamSettings: VlessTunnelOutboundsStreamSettings
) : VlessTunnelOutboundsConfig {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VlessTunnelVlessOutboundsConfig) return false

        if (settings != other.settings) return false
        if (streamSettings != other.streamSettings) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes only settings.vnext from settings, then mixes in streamSettings with multiplier
        // 31.
        var result = settings.vnext.hashCode()
        result = 31 * result + streamSettings.hashCode()
        return result
    }

    override fun toString(): String {
        return "VlessTunnelVlessOutboundsConfig(settings=$settings, streamSettings=$streamSettings)"
    }
}
