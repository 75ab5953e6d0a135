/*
 * Keeps libtun2socks.so running. Each pass starts it in filesDir with stderr merged into stdout,
 * sends it the tunnel descriptor, reports startup through onTun2SocksInitPassed and waits on a
 * watcher job. After each exit it restarts while the scope is active.
 */
package net.alvanix.app.wg.android.backend.impl.vless

import android.os.ParcelFileDescriptor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import timber.log.Timber

suspend fun VlessBackend.runTun2socksLoop(
    scope: CoroutineScope,
    cmd: ArrayList<String>,
    tunnelInterface: ParcelFileDescriptor,
    started: Channel<Boolean>,
) {
    // Restarts libtun2socks.so each time it exits while the scope is still active
    while (scope.isActive) {
        val process = try {
            ProcessBuilder(cmd).directory(context.filesDir).redirectErrorStream(true).start()
        } catch (e: Exception) {
            Timber.e(e, "Failed to launch process")
            null
        }

        // A launch failure is reported through onTun2SocksError and ends the loop; it is not
        // retried.
        if (process == null) {
            onTun2SocksError(started)
            return
        }

        Timber.i("Started libtun2socks.so process")

        val processJob = scope.launch {
            process.watchTun2socksProcess()
        }

        // If sending the descriptor fails, cancelling the watcher destroys the just-started
        // process before the loop gives up.
        if (!sendFd(tunnelInterface)) {
            onTun2SocksError(started)
            processJob.cancel()
            return
        }

        onTun2SocksInitPassed(started)

        processJob.join()

        if (!scope.isActive) {
            Timber.i("Coroutine cancelled, stopping the loop")
            return
        }
    }
}
