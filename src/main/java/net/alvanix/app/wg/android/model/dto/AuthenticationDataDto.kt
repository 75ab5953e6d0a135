/*
 * Holds the authentication record decoded from JSON by kotlinx.serialization, mapping its
 * snake_case keys onto properties.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to -1, false, null or an empty string rather
 * than failing.
 */
@Serializable
data class AuthenticationDataDto(
    @SerialName("id") val id: Int = -1,
    @SerialName("customer") val customer: CustomerDto? = null,
    @SerialName("demo") val demo: Boolean = false,
    @SerialName("device_info") val deviceInfo: DeviceInfoDto? = null,
    @SerialName("token") val token: String = "",
    @SerialName("created_at") val creationTime: String = "",
    @SerialName("pin") val pin: String = "",
    @SerialName("subscription_id") val subscriptionId: Int = -1,
)
