/*
 * Reads one tunnel's config file from its protocol folder, decodes the JSON as a nullable
 * TunnelConfigsDto and builds the configs with configParser. It has no cleanup step, and the
 * fallback returns null, so a missing file or any other non-cancellation exception yields null.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import java.io.File

import kotlinx.serialization.builtins.nullable

import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.files.FilesTunnelsDataStore.TunnelConfigsDto

import okio.buffer
import okio.source

internal suspend fun FilesTunnelsDataStore.fetchConfigs(tunnelId: TunnelId) =
    executeIO(
        block = {
            File(folder(tunnelId.protocol), "${tunnelId.name}.conf").inputStream().use {
                // A null decode result skips build through the safe call, so the function returns
                // null then too.
                jsonMapper.readValueSafe(
                    it.source().buffer().readUtf8(),
                    TunnelConfigsDto.serializer().nullable,
                    ReadValueSafeNullDefault,
                )
            }?.build(tunnelId, configParser)
        },
        cleanupOnErrorBlock = null,
        fallback = { null },
    )
