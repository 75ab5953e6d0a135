/*
 * Prepares the protocol folder, saves every tunnel's configs in parallel, then writes the
 * protocol's metadata file listing which tunnels succeeded. Tunnel ids become "<name>.conf" names
 * that go to cleanup when the folder already exists; otherwise the folder is created. The save
 * results feed writeTunnelsData through executeIO, with cleanupTunnelsData and
 * logSaveTunnelsDataError supplied for the error path.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs
import net.alvanix.app.wg.android.data.model.common.Protocol

/**
 * Stores each tunnel's configs and then the protocol's metadata file; returns false when the
 * metadata could not be written.
 */
internal suspend fun FilesTunnelsDataStore.setTunnels(
    protocol: Protocol,
    tunnels: List<Pair<Tunnel, TunnelConfigs>>,
): Boolean = coroutineScope { tunnels.map {
    it.first.id.let { tunnelId -> "${tunnelId.name}.conf" }
}.toHashSet().run {
    folder(protocol).also { folder ->
        if (folder.exists())
            cleanup(folder, this)
        else
            folder.mkdirs()
    }
}.let { folder ->
    tunnels.map {
        // Saves run concurrently; awaiting in list order keeps results aligned with input.
        async { saveTunnelResult(it.first, folder, it.second) }
    }.map {
        it.await()
    }.run {
        // first is true only if every save succeeded, which includes an empty list. second keeps
        // the succeeded tunnels in input order. For example, three tunnels where the second fails
        // give (false, [t1, t3]).
        Pair(
            all { it.second },
            asSequence().filter { it.second }.map { it.first }.toList()
        )
    }.run {
        executeIO(
            block = {
                writeTunnelsData(
                    isComplete = first,
                    tunnels = ArrayList(second),
                    protocol = protocol,
                    folder = folder
                )
            },
            cleanupOnErrorBlock = {
                cleanupTunnelsData(
                    protocol = protocol,
                    folder = folder
                )
            },
            fallback = { e -> logSaveTunnelsDataError(e, protocol) }
        )
    }
} }
