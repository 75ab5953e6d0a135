/*
 * Maps a deserialized VLESS outbound description into the app's domain model. The DTO's build()
 * copies every vnext server and each of its users, then copies the stream network, security and
 * reality fields. It wraps both parts into a VlessTunnelVlessOutboundsConfig. equals, hashCode and
 * toString are written by hand because the class is not a data class.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelOutboundsConfig
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelOutboundsSettings
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelOutboundsStreamRealitySettings
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelOutboundsStreamSettings
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelOutboundsVnextSettings
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelOutboundsVnextUser
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelVlessOutboundsConfig

/**
 * With polymorphic decoding of VlessTunnelOutboundsConfigDto, "vless" is the type name that
 * selects this class.
 */
@Serializable
@SerialName("vless")
class VlessTunnelVlessOutboundsConfigDto(
    val settings: VlessTunnelOutboundsSettingsDto,
    val streamSettings: VlessTunnelOutboundsStreamSettingsDto
): VlessTunnelOutboundsConfigDto {
    override fun build(): VlessTunnelOutboundsConfig {
        // One domain vnext entry per DTO entry, in the same order; an empty vnext list yields an
        // empty list.
        val vnextSettings = settings.vnext.map { vnext ->
            VlessTunnelOutboundsVnextSettings(
                vnext.address,
                vnext.port,
                vnext.users.map { user -> VlessTunnelOutboundsVnextUser(
                    user.id,
                    user.flow,
                    user.encryption
                ) }
            )
        }
        val realitySettings = streamSettings.realitySettings.let {
            VlessTunnelOutboundsStreamRealitySettings(
                it.show,
                it.fingerprint,
                it.serverName,
                it.publicKey,
                it.shortId,
                it.spiderX
            )
        }

        // The DTO's network and security strings pass through unchanged.
        return VlessTunnelVlessOutboundsConfig(
            VlessTunnelOutboundsSettings(vnextSettings),
            VlessTunnelOutboundsStreamSettings(streamSettings.network, streamSettings.security, realitySettings)
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VlessTunnelVlessOutboundsConfigDto) return false
        if (settings != other.settings) return false
        if (streamSettings != other.streamSettings) return false
        return true
    }

    /**
     * Combines the vnext list's hash with the stream settings' hash using the usual 31 multiplier.
     */
    override fun hashCode(): Int {
        var result = settings.vnext.hashCode()
        result = 31 * result + streamSettings.hashCode()
        return result
    }

    override fun toString(): String {
        return "VlessTunnelVlessOutboundsConfigDto(settings=$settings, streamSettings=$streamSettings)"
    }

}
