/*
 * Loads a protocol's stored tunnel list into TunnelsData through executeIO, whose fallback returns
 * null for any non-cancellation read or parse exception.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import kotlinx.serialization.builtins.nullable
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.files.FilesTunnelsDataStore.TunnelsDataDto
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.model.TunnelsData

import okio.buffer
import okio.source

internal suspend fun FilesTunnelsDataStore.fetchTunnelsData(
    protocol: Protocol,
) = executeIO(
    block = {
        with(FilesTunnelsDataStore.dataFile(protocol, folder(protocol))) {
            // Checking exists first makes an absent file give null through the safe-call chain
            // rather than an exception.
            takeIf { it.exists() }?.inputStream()?.use {
                jsonMapper.readValueSafe(
                    it.source().buffer().readUtf8(),
                    TunnelsDataDto.serializer().nullable,
                    ReadValueSafeNullDefault,
                )
            }?.run {
                // Completeness holds only if the file says complete and its version is 1;
                // isComplete true with version 2 gives false.
                TunnelsData(
                    timestamp,
                    isComplete && version == 1,
                    ArrayList(tunnels.map {
                        // Each stored id string goes back through TunnelId.fromString; if that
                        // throws, the whole fetch falls back to null.
                        Tunnel(id = TunnelId.fromString(value = it.id))
                    }),
                )
            }
        }
    },
    cleanupOnErrorBlock = null,
    fallback = { null },
)
