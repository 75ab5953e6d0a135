/*
 * Publishes a newly created service instance to the controller, then logs whether it became the
 * current one.
 */
package net.alvanix.app.wg.android.backend.controller

import kotlinx.coroutines.ExperimentalCoroutinesApi
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl.AlvaNixService
import timber.log.Timber

@OptIn(ExperimentalCoroutinesApi::class)
internal fun AlvaNixService.logCreated() {
  // Hand this instance to whoever waits for the running service
  if (controller.vpnService.isActive) controller.vpnService.complete(this)
  // False when an earlier instance already completed the deferred, since a deferred completes only
  // once.
  val isCurrent = controller.vpnService.let { if (it.isCompleted) it.getCompleted() else null } == this
  Timber.i("VPN(${this}; ${isCurrent}): created")
}
