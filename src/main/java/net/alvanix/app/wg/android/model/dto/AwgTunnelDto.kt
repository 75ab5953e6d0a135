/*
 * Describes one decoded tunnel entry: its flag, name, main client config and optional wifi config.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, and wifi_config alone accepts a JSON null.
 */
@Serializable
data class AwgTunnelDto(
    @SerialName("flag") val flag: String,
    @SerialName("name") val name: String,
    @SerialName("client_config") val mainConfig: String,
    @SerialName("wifi_config") val wifiConfig: String?
)
