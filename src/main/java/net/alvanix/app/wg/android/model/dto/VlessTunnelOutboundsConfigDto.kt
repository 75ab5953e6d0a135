/*
 * Sealed outbound config DTOs, decoded polymorphically with the JSON protocol field choosing the
 * concrete subtype.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

import net.alvanix.app.wg.android.data.model.vless.VlessTunnelOutboundsConfig

@Serializable
@JsonClassDiscriminator(discriminator = "protocol")
sealed interface VlessTunnelOutboundsConfigDto {
    /**
     * Converts the decoded DTO into the domain outbound config.
     */
    fun build(): VlessTunnelOutboundsConfig
}
