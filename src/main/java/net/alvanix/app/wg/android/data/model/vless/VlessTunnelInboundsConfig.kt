/*
 * A serializable inbound listener entry; ip2Listen is read and written under the key "listen".
 */
package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelInboundsConfig(
    @SerialName("listen")
    val ip2Listen: String,
    val port: Int,
    val protocol: String,
    val settings: VlessTunnelInboundsSettings
)
