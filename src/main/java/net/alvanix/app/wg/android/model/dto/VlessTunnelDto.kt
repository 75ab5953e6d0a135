package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key "name" decodes into name; wifiConfig may be null.
 */
@Serializable
data class VlessTunnelDto(
    @SerialName("name") val name: String,
    val flag: String,
    @SerialName("json_config") val mainConfig: VlessTunnelConfigDto,
    @SerialName("wifi_json_config") val wifiConfig: VlessTunnelConfigDto?,
)
