/*
 * Stops the controller's VPN service and, once it has been stopped or the stop has failed,
 * replaces the deferred so that getVpnService waits for a new instance.
 */
package net.alvanix.app.wg.android.backend.controller

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

import timber.log.Timber

internal suspend fun BackendControllerImpl.closeVpnService() {
    try {
        // Only a completed deferred is read, so this never suspends waiting for a service to
        // start.
        val service = vpnService.takeIf { it.isCompleted }?.getCompleted()
        // This early return and the always-on one below skip the reset at the end, leaving the
        // completed deferred in place.
        if (service == null) {
            Timber.i("No service to close")
            return
        }

        if (service.onAlwaysOn) {
            Timber.i("Always on service can`t be closed")
            return
        }

        delay(70)
        service.stopSelf()
    } catch (e: Exception) {
        Timber.e(e, "Failed to close VPN service")
    }

    // Replace the service instance with a new one
    vpnService = CompletableDeferred()
}
