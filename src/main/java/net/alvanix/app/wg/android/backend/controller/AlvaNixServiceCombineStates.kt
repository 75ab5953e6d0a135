/*
 * Keeps the service notification in step with the controller's statistics and state, suspending
 * while it collects both.
 */
package net.alvanix.app.wg.android.backend.controller

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl.AlvaNixService

internal suspend fun AlvaNixService.combineStates() {
  // A state passes only when its class changes, so updates within one state type don't refresh the
  // notification; nothing is sent until both flows have emitted.
  combine(controller._statistic, controller.state.distinctUntilChanged { old, new ->
    old.javaClass.name == new.javaClass.name
  }) { statistic, state ->
    statistic to state
  }.collect { (statistic, state) ->
    updateNotification(statistic, state)
  }
}
