/*
 * Reports failure for the session to the callback, but only while the backend is running.
 */
package net.alvanix.app.wg.android.backend.impl.vless

import net.alvanix.app.wg.android.backend.controller.onBackendFailed

suspend fun VlessBackend.notifyShutdown() {
    if (!isRunning()) return

    callback.onBackendFailed(sessionId)
}
