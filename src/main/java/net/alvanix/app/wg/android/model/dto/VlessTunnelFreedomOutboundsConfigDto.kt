/*
 * Decodes an outbound entry whose serial name is "freedom", the type value that polymorphic
 * decoding matches, and turns it into the data-layer freedom outbound config.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelFreedomOutboundsConfig
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelOutboundsConfig

@Serializable
@SerialName("freedom")
data class VlessTunnelFreedomOutboundsConfigDto(
    val tag: String
) : VlessTunnelOutboundsConfigDto {
    /**
     * Copies the tag across unchanged and does no checks of its own.
     */
    override fun build(): VlessTunnelOutboundsConfig {
        return VlessTunnelFreedomOutboundsConfig(
            tag = this.tag
        )
    }
}
