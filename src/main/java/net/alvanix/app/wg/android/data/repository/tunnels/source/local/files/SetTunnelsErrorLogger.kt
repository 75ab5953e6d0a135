/*
 * Logs save, clear and read failures through Timber at error level, putting the protocol id in
 * each message so failures from different protocols can be told apart.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import net.alvanix.app.wg.android.data.model.common.Protocol
import timber.log.Timber

/**
 * One instance is bound to one protocol, so every message it writes names that protocol.
 */
class SetTunnelsErrorLogger(
    private val protocol: Protocol
) {

    fun logSaveError(e: Exception) {
        Timber.e(e, "Failed to save configs for protocol(${protocol.id})")
    }

    fun logClearError(e: Exception) {
        Timber.e(e, "Failed to clearTunnels for protocol(${protocol.id})")
    }

    // Yields null so a failed read produces no tunnels data
    fun logReadError(e: Exception): Nothing? {
        Timber.e(e, "Failed to read tunnels data for protocol(${protocol.id})")
        return null
    }

}
