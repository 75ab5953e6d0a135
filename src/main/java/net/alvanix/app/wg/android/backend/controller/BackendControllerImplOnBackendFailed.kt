/*
 * While holding the controller mutex, takes a running tunnel down after a backend failure and
 * emits an Up.Error state with that tunnel and its settings.
 */
package net.alvanix.app.wg.android.backend.controller

import kotlinx.coroutines.sync.withLock

import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl.State.Up

import timber.log.Timber

internal suspend fun BackendControllerImpl.onBackendFailed(sessionId: String) {
    mutex.withLock {
        // Any state other than Up.Running makes this a no-op.
        val state = state.value as? Up.Running ?: return

        // A failure reported for a different session id is ignored, so it cannot take down the
        // current connection.
        if(state.connectionId != sessionId) return

        val tunnel = state.tunnel
        Timber.i("Backend failure ${tunnel.id}")

        setTunnelDownInternal(tunnel.id, false, false)
        this.state.emit(
            Up.Error(
                state.tunnel,
                state.settings
            )
        )
    }
}
