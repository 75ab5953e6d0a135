/*
 * Serializable record of a tunnel list with a version, a save timestamp, a completeness flag and
 * string entries.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.alvanix.app.wg.android.data.repository.tunnels.source.local.files.FilesTunnelsDataStore.TunnelsDataDto")
class TunnelsDataDto {
    /**
     * Stays -1, like timestamp, when decoded input lacks this field.
     */
    var version: Int = -1

    @SerialName("save_ts")
    var timestamp: Long = -1

    @SerialName("complete")
    var isComplete: Boolean = false
    var tunnels: List<String> = emptyList()
}
