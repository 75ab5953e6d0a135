/*
 * Request body pairing device info text with a hash of it, sent under the keys regdev and
 * hash_check; neither field has a default.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkDeviceRequest(

    @SerialName("regdev")
    val deviceInfo: String,

    @SerialName("hash_check")
    val deviceInfoHash: String,
)
