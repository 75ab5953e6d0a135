package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import java.io.File

import kotlinx.coroutines.launch

import net.alvanix.app.wg.android.data.model.common.Protocol

import timber.log.Timber

suspend fun FilesTunnelsDataStore.clearTunnels(protocol: Protocol) {

    val folder = folder(protocol)
    // A missing folder has nothing to clear, so no IO work is started.
    if (!folder.exists()) return

    // No file is kept: every tunnel file in the folder is removed
    cleanup(folder, emptySet())
}

/**
 * Deletes the tunnel files (configs and metadata) in folder whose names are not in activeFileNames.
 */
internal suspend fun FilesTunnelsDataStore.cleanup(folder: File, activeFileNames: Set<String>) {
    executeIO({
        // list() gives null when the folder cannot be read; orEmpty treats that as no files.
        folder.list()
            .orEmpty()
            .filter {
                (it.endsWith(".conf") || it.endsWith(".metadata"))
                &&
                !activeFileNames.contains(it)
            }
            .map { File(folder, it) }
            .map { file ->
                launch {
                    executeIO({ file.delete() }, null, fallback = { Timber.e(it, "Failed to delete file($file)") })
                }
            }

    }, null, fallback = { Timber.e(it, "Failed to cleanup for folder($folder)") })
}
