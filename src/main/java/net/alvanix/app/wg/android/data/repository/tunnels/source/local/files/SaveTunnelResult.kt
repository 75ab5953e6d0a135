package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import java.io.File
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs

internal suspend fun FilesTunnelsDataStore.saveTunnelResult(
    tunnel: Tunnel,
    folder: File,
    configs: TunnelConfigs
): Pair<Tunnel, Boolean> {
    // saveTunnelConfigs runs on the IO dispatcher and does its own cleanup and logging on failure.
    // Pairing with the tunnel lets callers tell which saves succeeded.
    return tunnel to saveTunnelConfigs(tunnel.id, folder, configs)
}
