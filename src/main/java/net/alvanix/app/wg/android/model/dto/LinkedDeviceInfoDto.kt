/*
 * Serializable linked-device record: the JSON key "regdev" fills deviceInfo, absent keys take
 * their defaults, and Null is one shared all-default instance.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkedDeviceInfoDto(
    @SerialName("regdev")
    val deviceInfo: String = "",
    val demo: Boolean = false,
) {
    companion object {
        @JvmField
        val Null = LinkedDeviceInfoDto()
    }
}
