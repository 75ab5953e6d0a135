/*
 * Publishes traffic statistics for the running tunnel about once a second until the given scope is
 * cancelled. Each pass holds the controller's mutex while it reads the state and, only for
 * Up.Running, asks that tunnel's backend for counters and emits them with the tunnel id and uptime
 * to _statistic.
 */
package net.alvanix.app.wg.android.backend.controller

import android.os.SystemClock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl.State.Up
import net.alvanix.app.wg.android.data.model.common.Statistic

internal suspend fun BackendControllerImpl.reportStatistics(
    scope: CoroutineScope
) {
    while (scope.isActive) {
        mutex.withLock {
            // Any other state gives null here, so nothing is emitted on that pass.
            val state = this.state.value as? Up.Running

            if (state != null) {
                val backend = resolveBackend(state.tunnel.id)
                val statistic = backend.getStatistic()
                // Milliseconds on the boot clock, so timestamp 1000 and now 6000 gives 5000.
                val uptime = SystemClock.elapsedRealtime() - state.timestamp

                _statistic.emit(
                    Statistic(
                        state.tunnel.id,
                        uptime,
                        statistic
                    )
                )

                // The pause happens inside the lock, so other locked operations wait until it
                // ends.
                delay(1000)
            }
        }
    }
}
