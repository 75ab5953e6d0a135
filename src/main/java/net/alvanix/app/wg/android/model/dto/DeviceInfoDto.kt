/*
 * Wraps a string-to-string map read from the JSON key device_info; it stays empty when that key is
 * absent.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfoDto(

    @SerialName("device_info")
    val deviceInfo : Map<String, String> = emptyMap(),
)
