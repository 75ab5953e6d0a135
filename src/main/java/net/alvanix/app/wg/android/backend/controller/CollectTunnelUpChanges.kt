/*
 * Drives a tunnel's up or down state from network changes. The initial network-type flow is
 * drained first, then the change flow, and each value is paired with the current power-connected
 * state. Repeated pairs are dropped. A NoneNetworkType value tears the tunnel down through
 * actualSetTunnelDown, and any other type brings it up through actualSetTunnelUp. lastUpTs is
 * carried between successive down calls.
 */
package net.alvanix.app.wg.android.backend.controller

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flattenConcat
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs
import net.alvanix.app.wg.android.data.model.common.Result
import net.alvanix.app.wg.android.data.model.network.NetworkType

suspend fun collectTunnelUpChanges(
    initUpTs: Long,
    initNetworkTypeFlow: Flow<NetworkType>,
    networkTypeChangedFlow: Flow<NetworkType>,
    impl: BackendControllerImpl,
    tunnel: Tunnel,
    configs: TunnelConfigs,
    handleInitFailure: Boolean,
) {
    // Updated only after a successful teardown, so a failed teardown keeps the previous timestamp
    // for the next down call.
    var lastUpTs = initUpTs

    // the initial network type first, then every later change
    flowOf(initNetworkTypeFlow, networkTypeChangedFlow).flattenConcat()
        .transformLatest { networkType ->
            val powerConnected = AndroidSystem.isPowerConnected(impl.appContext)
            // transformLatest cancels a pending power check when a newer network type arrives, so
            // only the latest type is emitted.
            emit(networkType to powerConnected)
        }.distinctUntilChanged { old, new -> old == new }
        .collect { (networkType, powerConnected) ->
            if (networkType == NetworkType.NoneNetworkType) {
                val res = actualSetTunnelDown(
                    impl,
                    tunnel,
                    configs,
                    lastUpTs,
                )
                if (res.status == Result.Status.Success) {
                    lastUpTs = res.data
                }
            } else {
                actualSetTunnelUp(
                    impl,
                    tunnel,
                    configs,
                    networkType,
                    powerConnected,
                    handleInitFailure,
                )
            }
        }
}
