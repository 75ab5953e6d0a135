package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import java.io.File

import kotlinx.coroutines.launch

import net.alvanix.app.wg.android.data.model.common.Protocol

import timber.log.Timber

suspend fun FilesTunnelsDataStore.clearTunnels(protocol: Protocol) {

    val folder = folder(protocol)
    // A missing folder has nothing to clear, so no IO work is started.
    if (!folder.exists()) return

    executeIO({

        // No file is kept: every tunnel file in the folder is removed
        val activeFileNames: Set<String> = emptySet()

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
                    executeIO({ file.delete() }, onFail = { Timber.e(it, "Failed to delete file($file)") })
                }
            }

    }, onFail = { Timber.e(it, "Failed to cleanup for folder($folder)") })
}
