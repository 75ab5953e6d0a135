/*
 * Holds the log level, mapped to the JSON key loglevel rather than logLevel.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelLogConfigDto(
    @SerialName("loglevel")
    val logLevel: String
)
