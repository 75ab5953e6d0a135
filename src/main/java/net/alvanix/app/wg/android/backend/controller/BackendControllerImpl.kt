package net.alvanix.app.wg.android.backend.controller

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import net.alvanix.app.wg.android.backend.base.Backend
import net.alvanix.app.wg.android.backend.base.BackendController
import net.alvanix.app.wg.android.backend.impl.BackendResolverImpl
import net.alvanix.app.wg.android.backend.impl.awg.AwgBackend
import net.alvanix.app.wg.android.backend.impl.vless.VlessBackend
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfig
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs
import net.alvanix.app.wg.android.data.model.common.BackendErrorCause
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.Result
import net.alvanix.app.wg.android.data.model.common.Statistic
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.model.network.NetworkType
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.network.ConnectivityTracker
import timber.log.Timber

class BackendControllerImpl(
    private val appContext: Context,
    appDispatchers: AppDispatchers,
    private val backendResolver: BackendResolverImpl,
    private val connectivityTracker: ConnectivityTracker,
) : BackendController {

    private val backends = HashMap<Protocol, Backend>()

    private val mutex = Mutex()

    /**
     * Coroutines in scope run on this single-threaded view, so they never run in parallel while
     * touching the backends map and the job fields.
     */
    private val dispatcher = appDispatchers.default.limitedParallelism(1)

    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    private val handler = CoroutineExceptionHandler { _, throwable -> Timber.e(throwable) }

    private val state: MutableStateFlow<State> = MutableStateFlow(State.Down)

    private val _lastTunnelId = MutableStateFlow<TunnelId?>(null)
    override val lastTunnelId: StateFlow<TunnelId?> = _lastTunnelId

    /**
     * Error and NoConnectivity still report the tunnel id. The id is null only in Down.
     */
    override val currentTunnelId = state
        .map {
            when (it) {
                is State.Up.Running,
                is State.Up.Error,
                is State.Up.NoConnectivity -> it.tunnelId

                is State.Down -> null
            }
        }

    private val _statistic = MutableStateFlow<Statistic>(Statistic.Null)
    override val statistic: StateFlow<Statistic> = _statistic

    private val retryFlow = MutableSharedFlow<Unit>()
    private var vpnService = CompletableDeferred<VpnService>()

    private var statisticUpdateJob: Job? = null

    private var configUpdateJob: Job? = null

    private suspend fun setTunnelUpInternal(
        tunnel: Tunnel,
        settings: TunnelConfigs,
        skipTearDown: Boolean,
    ): Result<Unit> {
        // Brings the tunnel up with the given config; a non-initial attempt tears the tunnel down first
        suspend fun setTunnelUp(
            wgConfig: TunnelConfig?,
            emitStarting: Boolean,
            delay: Long,
            networkType: NetworkType,
        ): Result<Unit> {
            if (!emitStarting) {
                // Passes updateState = false so configUpdateJob, which runs this retry, is not
                // cancelled from inside itself, and closeVpnService = false keeps the VPN service
                // open across the reconnect.
                setTunnelDownInternal(tunnel.id, false, false)
            }

            // The counter lives in the companion object, so ids stay unique across all controller
            // instances in the process, one per attempt.
            val connectionId = sessionIdCounter.incrementAndGet().toString()

            val result: Result<Unit> = when {
                // Checked before the null-config case: a Null network also yields a null config,
                // and this reports NoConnectivity instead of IllegalArgument.
                networkType == NetworkType.Null ->
                    Result(Result.Status.Failure, null, BackendErrorCause.NoConnectivity)

                wgConfig == null ->
                    Result(Result.Status.Failure, null, BackendErrorCause.IllegalArgument)

                else -> {
                    resolveBackend(tunnel.id)
                        .setTunnelUp(connectionId, tunnel, wgConfig)
                }
            }

            if (result.isSuccessful) {
                Timber.i("Tunnel ${tunnel.id} was set up")
                onTunnelUp(connectionId, tunnel, settings, delay)
            } else {
                // A failed Result is expected to carry a cause; checkNotNull throws if it does
                // not.
                val errorCause = checkNotNull(result._errorCause)
                Timber.w("Failed to set tunnel ${tunnel.id} up; cause $errorCause")
                // Retries, or runs that asked to skip teardown, stay in an Up error state so the
                // network watcher keeps retrying. A failed first attempt otherwise closes the VPN
                // service and returns early, before any watcher is started.
                if (!emitStarting || skipTearDown) {
                    state.emit(
                        if ((errorCause as BackendErrorCause) == BackendErrorCause.NoConnectivity) {
                            State.Up.NoConnectivity(tunnel, settings)
                        } else {
                            State.Up.Error(tunnel, settings)
                        }
                    )
                } else {
                    // NonCancellable lets the shutdown finish even if the calling coroutine is
                    // being cancelled. getCompleted throws if vpnService has not been completed
                    // yet.
                    withContext(NonCancellable + dispatcher) {
                        vpnService.getCompleted().closeOrShutdown()
                    }
                }
            }

            return result
        }

        // This is an elapsedRealtime timestamp, not a delay. It is taken once and reused by every
        // retry, so Running.timestamp keeps the time of the first attempt after reconnects.
        val delay = SystemClock.elapsedRealtime()
        val currentNetworkType = connectivityTracker.networkType()

        val wgConfig =
            if (currentNetworkType == NetworkType.Null) {
                null
            } else if (
                settings.wifiConfig != null &&
                currentNetworkType in homeNetworkTypes
            ) {
                settings.wifiConfig!!
            } else {
                settings.mainConfig
            }

        val result = setTunnelUp(
            wgConfig = wgConfig,
            emitStarting = true,
            delay = delay,
            networkType = currentNetworkType
        )

        if (!result.isSuccessful && !skipTearDown) {
            return result
        }

        // This item is ignored by the collector below, since isInitial is true.
        val initialState = flowOf(Triple(true, currentNetworkType, wgConfig))
        // The first emission is dropped because the initial attempt already used the network type
        // read above. Changes within 2 s of each other collapse into the last one.
        val networkTypeChangedFlow = connectivityTracker.connectionStatus
            .drop(1)
            .distinctUntilChanged()
            .debounce(2_000L)
            .catch { Timber.e(it) }
            .map { networkType ->
                val probeConfig =
                    if (networkType == NetworkType.Null) {
                        null
                    } else if (settings.wifiConfig != null && networkType in homeNetworkTypes) {
                        settings.wifiConfig!!
                    } else {
                        settings.mainConfig
                    }
                Triple(false, networkType, probeConfig)
            }

        configUpdateJob = scope.launch(handler) {
            merge(initialState, networkTypeChangedFlow).collect { (isInitial, networkType, probeConfig) ->
                if (!isInitial) {
                    setTunnelUp(
                        wgConfig = probeConfig,
                        emitStarting = false,
                        delay = delay,
                        networkType = networkType
                    )
                }
            }
        }

        return result
    }

    private suspend fun onTunnelUp(
        connectionId: String,
        tunnel: Tunnel,
        settings: TunnelConfigs,
        delay: Long,
    ) {
        state.emit(
            State.Up.Running(
                connectionId = connectionId,
                tunnel = tunnel,
                settings = settings,
                timestamp = delay
            )
        )
        _lastTunnelId.emit(tunnel.id)

        // Keeps a single statistic collector across reconnects. The running one keeps serving the
        // backend it resolved first.
        if (statisticUpdateJob?.isActive == true) {
            return
        }
        statisticUpdateJob = scope.launch(handler) {
            // Reads the state when the coroutine starts. If the tunnel is no longer Running by
            // then, no statistics are collected.
            val running = state.value as? State.Up.Running ?: return@launch
            resolveBackend(running.tunnelId).statistic.collect(_statistic)
        }
    }

    /**
     * Creates one backend per protocol on first use and reuses it afterwards.
     */
    private fun resolveBackend(bid: TunnelId): Backend {
        val protocol = bid.protocol
        val resolved = backends[protocol]
        if (resolved != null) {
            return resolved
        }
        val dispatchers = backendResolver.appDispatchers
        val appContext = backendResolver.appContext
        Timber.i("ResolveBackend for $protocol")
        val resolved2 = when (protocol) {
            Protocol.AWG -> AwgBackend(appContext, this, dispatchers)
            Protocol.VLESS -> VlessBackend(appContext, this, dispatchers, backendResolver.jsonMapper)
        }
        backends[protocol] = resolved2
        return resolved2
    }

    private suspend fun setTunnelDownInternal(
        bid: TunnelId,
        updateState: Boolean,
        closeVpnService: Boolean,
    ): Result<Unit> {
        // Read before Down is emitted, so a Running tunnel is still torn down in the backend.
        val currentState = state.value
        if (updateState) {
            configUpdateJob?.cancel()
            state.emit(State.Down)
        }
        statisticUpdateJob?.cancel()
        _statistic.emit(Statistic.Null)

        // Only Running has a live backend tunnel. Error, NoConnectivity and Down skip the backend
        // call and report success.
        val result: Result<Unit> =
            when (currentState) {
                is State.Up.Running -> {
                    resolveBackend(bid).setTunnelDown(bid)
                }

                else -> Result(Result.Status.Success, Unit, null)
            }
        if (result.isSuccessful) {
            Timber.w("Tunnel $bid was set down")
        } else {
            val errorCause = checkNotNull(result._errorCause)
            Timber.w("Failed to set tunnel $bid down; cause $errorCause")
        }
        if (closeVpnService) {
            withContext(NonCancellable + dispatcher) {
                vpnService.getCompleted().closeOrShutdown()
            }
        }
        return result
    }

    private sealed interface State {
        val tunnel: Tunnel?
        val settings: TunnelConfigs?
        val tunnelId: TunnelId?

        sealed interface Up : State {
            data class Running(
                val connectionId: String,
                override val tunnel: Tunnel,
                override val settings: TunnelConfigs,
                val timestamp: Long,
            ) : Up {
                override val tunnelId = tunnel.id
            }

            data class Error(
                override val tunnel: Tunnel,
                override val settings: TunnelConfigs,
            ) : Up {
                override val tunnelId = tunnel.id
            }

            data class NoConnectivity(
                override val tunnel: Tunnel,
                override val settings: TunnelConfigs,
            ) : Up {
                override val tunnelId = tunnel.id
            }
        }

        data object Down : State {
            override val tunnel = null
            override val settings = null
            override val tunnelId = null
        }
    }

    private companion object {
        /**
         * Other counts as a home network, so it gets wifiConfig when one is set.
         */
        val homeNetworkTypes = listOf(NetworkType.Wifi, NetworkType.Other)
        val sessionIdCounter = AtomicLong()
    }

}
