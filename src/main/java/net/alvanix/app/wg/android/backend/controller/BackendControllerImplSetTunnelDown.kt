package net.alvanix.app.wg.android.backend.controller

import kotlinx.coroutines.sync.withLock
import net.alvanix.app.wg.android.data.model.common.Result
import net.alvanix.app.wg.android.data.model.common.TunnelId
import timber.log.Timber

/**
 * Disconnect the tunnel with the given ID if it is the one currently up.
 *
 * @param tunnelId Unique tunnel ID.
 *
 * @return [Result] object wrapping either [Unit] value, or error status.
 */
internal suspend fun BackendControllerImpl.setTunnelDownImpl(tunnelId: TunnelId): Result<Unit> = mutex.withLock {
    Timber.i("Bringing tunnel $tunnelId down")
    // Anything other than an Up state holding this ID counts as down, so a call naming another
    // tunnel succeeds without touching the running one.
    if ((state.value as? BackendControllerImpl.State.Up)?.tunnel?.id != tunnelId) {
        Timber.i("Tunnel $tunnelId is already down")
        return@withLock Result(Result.Status.Success, Unit, null)
    }

    setTunnelDownInternal(tunnelId, updateState = true, closeVpnService = true)
}
