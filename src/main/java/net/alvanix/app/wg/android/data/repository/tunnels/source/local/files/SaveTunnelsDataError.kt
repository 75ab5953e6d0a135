/*
 * Logging fallbacks for failed tunnel saves: each logs the exception with the protocol or tunnel
 * id and returns false, so a caller can return its result directly as a failed outcome.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.TunnelId
import timber.log.Timber

internal suspend fun CoroutineScope.logSaveTunnelsDataError(
    e: Exception,
    protocol: Protocol
): Boolean {
    // If the coroutine was cancelled, this throws instead of logging, so cancellation is not
    // reported as a save failure.
    ensureActive()
    Timber.e(e, "Failed to save tunnels data for protocol(${protocol.id})")
    return false
}

internal suspend fun CoroutineScope.logSaveConfigError(
    e: Exception,
    tunnelId: TunnelId
): Boolean {
    ensureActive()
    Timber.e(e, "Failed to save config for tunnel($tunnelId)")
    return false
}
