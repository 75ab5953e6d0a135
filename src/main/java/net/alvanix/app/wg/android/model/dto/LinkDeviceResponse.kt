/*
 * Decodes a response carrying a token, a pin and linked device details; a missing token or pin
 * becomes an empty string, and a missing device_info becomes LinkedDeviceInfoDto.Null.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkDeviceResponse(

    val token            : String = "",
    val pin              : String = "",
    @SerialName("device_info")
    val deviceInfo: LinkedDeviceInfoDto = LinkedDeviceInfoDto.Null,
)
