/*
 * Asks the controller to retry by logging the request and emitting Unit on its retryFlow.
 */
package net.alvanix.app.wg.android.backend.controller

import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl.AlvaNixService
import timber.log.Timber

internal suspend fun AlvaNixService.requestRetry() {
  Timber.i("Retry has been requested")
  controller.retryFlow.emit(Unit)
}
