/*
 * Wraps the tunnels read from the JSON servers key. If that key is absent, the list decodes as
 * empty.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AwgTunnelsResponse(
    @SerialName("servers") val tunnels: List<AwgTunnelDto> = emptyList()
)
