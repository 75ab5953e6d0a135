/*
 * Repeats the creation hand-off on start, so a start after destroyTunnel reset the deferred still
 * publishes this instance.
 */
package net.alvanix.app.wg.android.backend.controller

import kotlinx.coroutines.ExperimentalCoroutinesApi
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl.AlvaNixService
import timber.log.Timber

@OptIn(ExperimentalCoroutinesApi::class)
internal fun AlvaNixService.logStarted() {
  // The isActive check leaves a deferred that already holds an instance untouched.
  if (controller.vpnService.isActive) controller.vpnService.complete(this)
  val isCurrent = controller.vpnService.let { if (it.isCompleted) it.getCompleted() else null } == this
  Timber.i("VPN(${this}; ${isCurrent}; $onAlwaysOn): started")
}
