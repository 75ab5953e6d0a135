/*
 * Deletes the protocol's tunnels data file in the given folder when it exists; a missing file is
 * skipped.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import java.io.File
import net.alvanix.app.wg.android.data.model.common.Protocol

internal fun FilesTunnelsDataStore.cleanupTunnelsData(
    protocol: Protocol,
    folder: File
) {
    FilesTunnelsDataStore.dataFile(protocol, folder).run {
        if (exists()) this else null
    }?.delete()
}
