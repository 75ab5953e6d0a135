package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets

import kotlinx.serialization.builtins.nullable

import net.alvanix.app.wg.android.data.model.base.TunnelConfigs
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.files.FilesTunnelsDataStore.TunnelConfigsDto

/**
 * Returns true after the file is written, overwriting earlier content. On any failure the file is
 * deleted, including a config that existed before, the failure is logged and false is returned.
 */
internal suspend fun FilesTunnelsDataStore.saveTunnelConfigs(
    tunnelId: TunnelId,
    folder: File,
    configs: TunnelConfigs,
): Boolean = executeIO(
    block = {
        val file = File(folder, "${tunnelId.name}.conf")
        if (!file.exists()) {
            file.createNewFile()
        }
        TunnelConfigsDto.fromTunnelConfigs(configs, configSerializer)
            .let { dto ->
                FileOutputStream(file, false).use { stream ->
                    jsonMapper.writeValueAsString(dto, TunnelConfigsDto.serializer().nullable)
                        .toByteArray(StandardCharsets.UTF_8)
                        .let(stream::write)
                }
            }
        true
    },
    cleanupOnErrorBlock = { cleanupTunnelConfigs(tunnelId, folder) },
    fallback = { e -> logSaveConfigError(e, tunnelId) },
)

// Removes the partially written config file
internal fun cleanupTunnelConfigs(tunnelId: TunnelId, folder: File) {
    File(folder, "${tunnelId.name}.conf").run {
        if (exists()) {
            delete()
        }
    }
}
