/*
 * Tears down this service instance. Under the controller mutex it first checks that it is the
 * instance the controller holds, then resets the deferred and brings any running tunnel down.
 */
package net.alvanix.app.wg.android.backend.controller

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.sync.withLock
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl.AlvaNixService
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl.State
import timber.log.Timber

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun AlvaNixService.destroyTunnel() {
  controller.mutex.withLock {
    // Current only if the deferred is already completed with this exact instance; a pending
    // deferred gives null, so a stale instance never matches.
    val isCurrent = controller.vpnService.let { if (it.isCompleted) it.getCompleted() else null } == this
    Timber.i("VPN(${this}; ${isCurrent}): destroyed")
    if (!isCurrent) return@destroyTunnel
    // A destroyed service can't carry the next tunnel: the next start waits for a new one.
    controller.vpnService = CompletableDeferred()

    // Only an Up state has a tunnel to take down.
    val tunnel = (controller.state.value as? State.Up)?.tunnel ?: return@destroyTunnel
    controller.setTunnelDownInternal(tunnel.id, true, false)
  }
}
