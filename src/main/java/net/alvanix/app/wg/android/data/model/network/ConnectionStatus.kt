/*
 * Models the device's network state as connected, limited or disconnected, and each state exposes
 * a network type that callers can read without matching the case.
 */
package net.alvanix.app.wg.android.data.model.network

/**
 * Disconnected has no network, so its type is NetworkType.Null.
 */
sealed class ConnectionStatus {
    abstract val type: NetworkType

    data class Connected(override val type: NetworkType) : ConnectionStatus()
    data class LimitedConnectivity(override val type: NetworkType) : ConnectionStatus()
    data object Disconnected : ConnectionStatus() {
        override val type = NetworkType.Null
    }
}
