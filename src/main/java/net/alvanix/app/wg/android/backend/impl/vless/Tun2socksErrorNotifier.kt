package net.alvanix.app.wg.android.backend.impl.vless

fun VlessBackend.notifyTun2socksError() {
    // When not running, the error is dropped instead of reported as failure.
    if (!isRunning()) return

    callback.onBackendFailed(sessionId)
}
