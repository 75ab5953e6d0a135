/*
 * Builds a DTO holding the tunnel ids, a completeness flag, a version and the write time, and
 * writes it as UTF-8 JSON to the protocol's data file.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import kotlinx.serialization.builtins.nullable
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.common.Protocol

internal suspend fun FilesTunnelsDataStore.writeTunnelsData(
    isComplete: Boolean,
    tunnels: ArrayList<Tunnel>,
    protocol: Protocol,
    folder: File
): Boolean {
    val data = FilesTunnelsDataStore.TunnelsDataDto().apply {
        this.isComplete = isComplete
        // The reader counts only version 1 data as complete.
        version = 1
        timestamp = System.currentTimeMillis()
        this.tunnels = tunnels.map { tunnel -> FilesTunnelsDataStore.TunnelDto(tunnel.id.toString()) }
    }
    FilesTunnelsDataStore.dataFile(protocol, folder).run {
        if (!exists()) createNewFile()
        // Append is false, so any previous contents are replaced rather than extended.
        FileOutputStream(this, false).use { output ->
            jsonMapper.writeValueAsString(
                data,
                FilesTunnelsDataStore.TunnelsDataDto.serializer().nullable
            ).also { dto ->
                output.write(dto.toByteArray(StandardCharsets.UTF_8))
            }
        }
    }
    // Reached only when no write step threw; exceptions go to the caller, which in setTunnels
    // handles them through executeIO.
    return true
}
