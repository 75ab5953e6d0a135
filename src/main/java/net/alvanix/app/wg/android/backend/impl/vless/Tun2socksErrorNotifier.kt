package net.alvanix.app.wg.android.backend.impl.vless

import kotlinx.coroutines.launch
import net.alvanix.app.wg.android.backend.controller.onBackendFailed

fun VlessBackend.notifyTun2socksError() {
    // When not running, the error is dropped instead of reported as failure.
    if (!isRunning()) return

    // Reported from its own coroutine: the teardown it causes cancels the tun2socks loop calling this.
    scope.launch { callback.onBackendFailed(sessionId) }
}
