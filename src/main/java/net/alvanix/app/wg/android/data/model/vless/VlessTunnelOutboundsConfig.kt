/*
 * Sealed serializable outbound type; the JSON "protocol" field, not the default "type", selects
 * which implementing class decodes.
 */
package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("protocol")
sealed interface VlessTunnelOutboundsConfig
