/*
 * Serializable log settings whose logLevel property maps to the JSON key "loglevel".
 */
package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelLogConfig(
    @SerialName("loglevel")
    val logLevel: String
)
