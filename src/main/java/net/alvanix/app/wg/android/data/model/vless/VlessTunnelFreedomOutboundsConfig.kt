/*
 * An outbound entry holding only a tag, serialized under the name "freedom".
 */
package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("freedom")
data class VlessTunnelFreedomOutboundsConfig(val tag: String) : VlessTunnelOutboundsConfig
