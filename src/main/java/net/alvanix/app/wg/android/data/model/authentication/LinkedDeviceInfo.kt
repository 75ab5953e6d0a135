/*
 * Serializable device-link info whose JSON key demo maps to isDemo. Null equals the all-default
 * instance.
 */
package net.alvanix.app.wg.android.data.model.authentication

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkedDeviceInfo(val pin: String = "", @SerialName("demo") val isDemo: Boolean = false) {
    companion object {
        val Null = LinkedDeviceInfo("", false)
    }
}
