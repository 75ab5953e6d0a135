/*
 * Turns Android default-network callbacks into a shared stream of connection statuses, and answers
 * one-shot connectivity checks from it. Inside a callbackFlow, the tracked network and its last
 * capability flags are guarded by one lock. onAvailable starts tracking a network,
 * onCapabilitiesChanged classifies it, and onLost clears it. The last two emit a status only for
 * the tracked network. The flow is shared eagerly in GlobalScope with a replay of one, so later
 * collectors and the suspend queries get the latest status at once.
 */
package net.alvanix.app.wg.android.utils.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.shareIn
import net.alvanix.app.wg.android.data.model.network.ConnectionStatus
import net.alvanix.app.wg.android.data.model.network.NetworkType
import timber.log.Timber

class ConnectivityTracker(private val context: Context) {

    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * distinctUntilChanged sits after shareIn, so each collector skips repeats of an equal status.
     */
    val connectionStatus: Flow<ConnectionStatus> = callbackFlow {
        val lock = Any()
        var currentNetwork: Network? = null
        var connected = false
        var validated = false
        var type = NetworkType.Null

        // A network with INTERNET but without VALIDATED on Wi-Fi maps to
        // LimitedConnectivity(Wifi). trySend does not suspend the callback thread, and a failed
        // send is only logged.
        fun update(connected: Boolean, validated: Boolean, type: NetworkType) {
            val newStatus = when {
                !connected -> ConnectionStatus.Disconnected
                !validated -> ConnectionStatus.LimitedConnectivity(type)
                else -> ConnectionStatus.Connected(type)
            }
            if (trySend(newStatus).isFailure) {
                Timber.w("Failed to update flow")
            }
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                synchronized(lock) {
                    // Nothing is emitted here. A status appears only once capabilities arrive, and
                    // a repeated onAvailable for the same network keeps its flags.
                    if (currentNetwork != network) {
                        currentNetwork = network
                        connected = false
                        validated = false
                        type = NetworkType.Null
                    }
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                synchronized(lock) {
                    // Callbacks for any network other than the tracked one are ignored.
                    if (currentNetwork != network) return
                    connected = networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                    )
                    // A network counts as validated only if it also has INTERNET.
                    validated = connected && networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED
                    )
                    type = if (connected) {
                        when {
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                                NetworkType.Wifi
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                                NetworkType.Cellular
                            else -> NetworkType.Other
                        }
                    } else {
                        NetworkType.Null
                    }
                }
                // The status is sent after the lock is released.
                update(connected, validated, type)
            }

            override fun onLost(network: Network) {
                synchronized(lock) {
                    if (currentNetwork != network) return
                    currentNetwork = null
                    connected = false
                    validated = false
                    type = NetworkType.Null
                }
                update(connected, validated, type)
            }
        }

        // Probe the current active network before registering the callback.
        connectivityManager.activeNetwork?.let { activeNetwork ->
            connectivityManager.getNetworkCapabilities(activeNetwork)?.let { activeCapabilities ->
                callback.onAvailable(activeNetwork)
                callback.onCapabilitiesChanged(activeNetwork, activeCapabilities)
            }
        } ?: run {
            // This runs when there is no active network, or when its capabilities are null. The
            // flags still hold their defaults, so Disconnected is emitted first.
            update(connected, validated, type)
        }

        connectivityManager.registerDefaultNetworkCallback(callback)

        // The callback is unregistered only when the producer is closed.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.shareIn(scope = GlobalScope, started = SharingStarted.Eagerly, replay = 1).distinctUntilChanged()

    /**
     * LimitedConnectivity counts as not connected here. first() waits until the shared flow holds
     * a status.
     */
    suspend fun isConnected() = connectionStatus.first() is ConnectionStatus.Connected

    suspend fun networkType() = connectionStatus.first().type
}
