/*
 * Runs one VPN tunnel at a time through a backend chosen by protocol, and keeps the tunnel's
 * lifecycle in the `state` flow. `setTunnelUpInternal` picks a config for the current network type
 * and asks the backend to connect. It then launches `configUpdateJob`, which reconnects under
 * `mutex` whenever the network type changes or the notification's Retry is pressed. Each
 * successful start emits Running and starts the statistics poller, and `setTunnelDownInternal`
 * cancels both jobs and resets statistics. The nested service shows the state in a foreground
 * notification, and all controller coroutines share a one-at-a-time dispatcher.
 */
package net.alvanix.app.wg.android.backend.controller

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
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
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.backend.base.Backend
import net.alvanix.app.wg.android.backend.base.BackendController
import net.alvanix.app.wg.android.backend.impl.BackendResolverImpl
import net.alvanix.app.wg.android.backend.impl.awg.AwgBackend
import net.alvanix.app.wg.android.backend.impl.vless.VlessBackend
import net.alvanix.app.wg.android.core.tunnel.TunnelsController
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
    internal val appContext: Context,
    appDispatchers: AppDispatchers,
    private val backendResolver: BackendResolverImpl,
    private val connectivityTracker: ConnectivityTracker,
) : BackendController {

    /**
     * Filled on first use by `resolveBackend` and never cleared, so each protocol keeps one
     * backend instance for the controller's lifetime.
     */
    private val backends = HashMap<Protocol, Backend>()

    /**
     * Held around each reconnect run by `configUpdateJob`, so a network change and a Retry cannot
     * interleave their teardown and setup steps.
     */
    internal val mutex = Mutex()

    /**
     * `limitedParallelism(1)` lets at most one coroutine at a time run on this view of the default
     * pool, so code running here is never executed in parallel.
     */
    internal val dispatcher = appDispatchers.default.limitedParallelism(1)

    /**
     * `SupervisorJob` keeps one failing child, such as the statistics poller or the config
     * watcher, from cancelling its siblings or the scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + dispatcher)

    internal val handler = CoroutineExceptionHandler { _, throwable -> Timber.e(throwable) }

    internal val state: MutableStateFlow<State> = MutableStateFlow(State.Down)

    private val _lastTunnelId = MutableStateFlow<TunnelId?>(null)
    override val lastTunnelId: StateFlow<TunnelId?> = _lastTunnelId

    /**
     * Every Up variant carries its tunnel's id, so Error and NoConnectivity still report a current
     * tunnel; only Down maps to null.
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

    /**
     * Reset to `Statistic.Null` on every teardown, including the teardown that runs before each
     * reconnect.
     */
    internal val _statistic = MutableStateFlow<Statistic>(Statistic.Null)
    override val statistic: StateFlow<Statistic> = _statistic

    /**
     * Has no replay and no buffer, so a Retry emitted while no `configUpdateJob` is collecting is
     * lost.
     */
    internal val retryFlow = MutableSharedFlow<Unit>()
    /**
     * `getCompleted()` throws `IllegalStateException` while this deferred is still incomplete, so
     * the service must have been set before any shutdown path runs.
     */
    internal var vpnService = CompletableDeferred<AlvaNixService>()

    override suspend fun setTunnelUp(tunnel: Tunnel, configs: TunnelConfigs, handleInitFailure: Boolean) =
        setTunnelUpImpl(tunnel, configs, handleInitFailure)

    override suspend fun setTunnelDown(tunnelId: TunnelId) = setTunnelDownImpl(tunnelId)

    private var statisticUpdateJob: Job? = null

    private var configUpdateJob: Job? = null

    /**
     * With `skipTearDown` false, a failed first attempt closes the VPN service and returns without
     * watching the network. With true, it leaves an Error or NoConnectivity state and keeps the
     * watcher running so a later change or Retry can recover.
     */
    internal suspend fun setTunnelUpInternal(
        tunnel: Tunnel,
        settings: TunnelConfigs,
        skipTearDown: Boolean,
    ): Result<Unit> {
        // Brings the tunnel up with the given config; a non-initial attempt tears the tunnel down first
        suspend fun setTunnelUp(
            wgConfig: TunnelConfig?,
            emitStarting: Boolean,
            timestamp: Long,
            networkType: NetworkType,
        ): Result<Unit> {
            // Passing false twice keeps `configUpdateJob` alive and the service open. This matters
            // because the reconnect runs inside that job, and cancelling it here would cancel the
            // very collector making the call.
            if (!emitStarting) {
                setTunnelDownInternal(tunnel.id, false, false)
            }

            // The counter lives in the companion, so ids keep growing across attempts and
            // controller instances, e.g. the first attempt gets "1" and its reconnect "2".
            val connectionId = sessionIdCounter.incrementAndGet().toString()

            // The network check comes first because a Null network also yields a null config. A
            // null config on a live network therefore reports IllegalArgument, not NoConnectivity.
            val result: Result<Unit> = when {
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
                onTunnelUp(connectionId, tunnel, settings, timestamp)
            } else {
                // A failed result must carry a cause; otherwise this throws
                // `IllegalStateException`.
                val errorCause = checkNotNull(result.errorCause)
                Timber.w("Failed to set tunnel ${tunnel.id} up; cause $errorCause")
                // Reconnects and skip-teardown starts stay Up, so the watcher keeps running and
                // the notification offers Retry. Only a failed first attempt without
                // `skipTearDown` shuts the service.
                if (!emitStarting || skipTearDown) {
                    state.emit(
                        if (errorCause == BackendErrorCause.NoConnectivity) {
                            State.Up.NoConnectivity(tunnel, settings)
                        } else {
                            State.Up.Error(tunnel, settings)
                        }
                    )
                } else {
                    // `NonCancellable` lets the shutdown finish even if the calling coroutine is
                    // being cancelled.
                    withContext(NonCancellable + dispatcher) {
                        vpnService.getCompleted().closeOrShutdown()
                    }
                }
            }

            return result
        }

        // An elapsedRealtime timestamp, taken once and reused by every retry, so Running.timestamp
        // keeps the time of the first attempt after reconnects.
        val timestamp = SystemClock.elapsedRealtime()
        val currentNetworkType = connectivityTracker.networkType()

        // For example, with a Wi-Fi config set, Wifi or Other selects `wifiConfig` and any other
        // live type selects `mainConfig`. Without a Wi-Fi config, every live type uses
        // `mainConfig`.
        val wgConfig =
            if (currentNetworkType == NetworkType.Null) {
                null
            } else if (
                settings.wifiConfig != null &&
                currentNetworkType in homeNetworkTypes
            ) {
                settings.wifiConfig
            } else {
                settings.mainConfig
            }

        val result = setTunnelUp(
            wgConfig = wgConfig,
            emitStarting = true,
            timestamp = timestamp,
            networkType = currentNetworkType
        )

        // The initial attempt has already torn down and closed the service in this case, so no
        // watcher is started.
        if (!result.isSuccessful && !skipTearDown) {
            return result
        }

        // Marked true so the collector skips it, because the first attempt already ran above.
        val initialState = flowOf(Triple(true, currentNetworkType, wgConfig))
        // Drops the flow's first status, then reacts only to type changes that stay stable for 2
        // s. Because `distinctUntilChanged` runs before `debounce`, Wifi→Null→Wifi within 2 s
        // emits Wifi once and triggers a reconnect on the same type. `catch` logs an error and
        // ends only this branch of the merge.
        val networkTypeChangedFlow = connectivityTracker.connectionStatus
            .drop(1)
            .map { it.type }
            .distinctUntilChanged()
            .debounce(2_000L)
            .catch { Timber.e(it) }
            .map { networkType ->
                val probeConfig =
                    if (networkType == NetworkType.Null) {
                        null
                    } else if (settings.wifiConfig != null && networkType in homeNetworkTypes) {
                        settings.wifiConfig
                    } else {
                        settings.mainConfig
                    }
                Triple(false, networkType, probeConfig)
            }

        // The notification's Retry re-applies the config of the current network, as a change does.
        val retryRequestFlow = retryFlow.map {
            val networkType = connectivityTracker.networkType()
            val probeConfig = when {
                networkType == NetworkType.Null -> null
                settings.wifiConfig != null && networkType in homeNetworkTypes -> settings.wifiConfig
                else -> settings.mainConfig
            }
            Triple(false, networkType, probeConfig)
        }

        // Runs in the controller scope and lives until `setTunnelDownInternal` is called with
        // `updateState`, which cancels it.
        configUpdateJob = scope.launch(handler) {
            merge(initialState, networkTypeChangedFlow, retryRequestFlow).collect { (isInitial, networkType, probeConfig) ->
                if (!isInitial) mutex.withLock {
                    setTunnelUp(
                        wgConfig = probeConfig,
                        emitStarting = false,
                        timestamp = timestamp,
                        networkType = networkType
                    )
                }
            }
        }

        return result
    }

    /**
     * Emits Running before `lastTunnelId`, so collectors of `currentTunnelId` see the tunnel as
     * current before it becomes the last one. The `isActive` check prevents a second poller.
     * Teardown cancels the poller, so a fresh one starts after each successful reconnect.
     */
    private suspend fun onTunnelUp(
        connectionId: String,
        tunnel: Tunnel,
        settings: TunnelConfigs,
        timestamp: Long,
    ) {
        state.emit(
            State.Up.Running(
                connectionId = connectionId,
                tunnel = tunnel,
                settings = settings,
                timestamp = timestamp
            )
        )
        _lastTunnelId.emit(tunnel.id)

        if (statisticUpdateJob?.isActive == true) {
            return
        }
        statisticUpdateJob = scope.launch(handler) {
            // Polls the backend once a second while the tunnel is Running.
            reportStatistics(this)
        }
    }

    /**
     * The dispatchers and context come from `backendResolver`, not from the controller's own
     * constructor values. The controller passes itself into each backend.
     */
    internal fun resolveBackend(tunnelId: TunnelId): Backend {
        val protocol = tunnelId.protocol
        val resolved = backends[protocol]
        if (resolved != null) {
            return resolved
        }
        val dispatchers = backendResolver.appDispatchers
        val appContext = backendResolver.appContext
        Timber.i("ResolveBackend for $protocol")
        val created = when (protocol) {
            Protocol.Awg -> AwgBackend(appContext, this, dispatchers)
            Protocol.Vless -> VlessBackend(appContext, this, dispatchers, backendResolver.jsonMapper)
        }
        backends[protocol] = created
        return created
    }

    /**
     * The state is read before Down is emitted, so only a Running tunnel reaches the backend.
     * Error, NoConnectivity and Down return Success without any backend call. Reconnects pass
     * false for both flags to keep the watcher and the service alive.
     */
    internal suspend fun setTunnelDownInternal(
        tunnelId: TunnelId,
        updateState: Boolean,
        closeVpnService: Boolean,
    ): Result<Unit> {
        val currentState = state.value
        if (updateState) {
            configUpdateJob?.cancel()
            state.emit(State.Down)
        }
        statisticUpdateJob?.cancel()
        _statistic.emit(Statistic.Null)

        val result: Result<Unit> =
            when (currentState) {
                is State.Up.Running -> {
                    resolveBackend(tunnelId).setTunnelDown(tunnelId)
                }

                else -> Result(Result.Status.Success, Unit, null)
            }
        if (result.isSuccessful) {
            Timber.w("Tunnel $tunnelId was set down")
        } else {
            val errorCause = checkNotNull(result.errorCause)
            Timber.w("Failed to set tunnel $tunnelId down; cause $errorCause")
        }
        if (closeVpnService) {
            withContext(NonCancellable + dispatcher) {
                vpnService.getCompleted().closeOrShutdown()
            }
        }
        return result
    }

    /**
     * Up variants always have a tunnel, settings and id; Down has none of them. Only Running
     * carries a connection id and the start timestamp.
     */
    internal sealed interface State {
        val tunnel: Tunnel?
        val settings: TunnelConfigs?
        val tunnelId: TunnelId?

        sealed interface Up : State {
            override val tunnel: Tunnel
            override val settings: TunnelConfigs
            override val tunnelId: TunnelId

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

    /**
     * The VPN service of the tunnel: the foreground notification shows the tunnel's state, uptime and
     * traffic, with Retry while it failed; the system starts it for always-on VPN.
     */
    @AndroidEntryPoint
    class AlvaNixService : Hilt_AlvaNixService() {
        /**
         * Injected into the service; the notification reads its `state` and `_statistic` values
         * directly.
         */
        @Inject
        lateinit var controller: BackendControllerImpl

        @Inject
        lateinit var appDispatchers: AppDispatchers

        @Inject
        lateinit var tunnelsController: TunnelsController

        /**
         * Cancelled in `onDestroy` before the superclass call.
         */
        val serviceScopeJob = SupervisorJob()

        /**
         * True when the system started the service as the always-on VPN; it is then never stopped
         * by the app.
         */
        var onAlwaysOn = false

        private val scope by lazy { AlvaNixServiceLazyValue(this, 0)() as CoroutineScope }
        private val notificationManager by lazy { AlvaNixServiceLazyValue(this, 1)() as NotificationManager }
        private val retryIntent by lazy { AlvaNixServiceLazyValue(this, 2)() as PendingIntent }
        private var notificationJob: Job? = null

        /**
         * Notification channels exist only from Android O on, so older versions skip this step.
         * `IMPORTANCE_LOW` shows the notification without sound.
         */
        override fun onCreate() {
            super.onCreate()
            logCreated()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW)
                )
            }
        }

        /**
         * Retry is handled first and returns at once, leaving `onAlwaysOn`, the foreground state
         * and the notification job untouched. A null intent or the `SERVICE_INTERFACE` action
         * marks a start by the system.
         */
        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            if (intent?.action == ACTION_RETRY) {
                scope.launch { requestRetry() }
                return START_NOT_STICKY
            }
            onAlwaysOn = intent == null || intent.action == SERVICE_INTERFACE
            logStarted()
            // Goes to the foreground right away with a snapshot of the current values. The null
            // check on `notificationJob` keeps repeated starts from launching a second
            // notification collector.
            startForeground(NOTIFICATION_ID, buildNotification(controller._statistic.value, controller.state.value))
            if (notificationJob == null) notificationJob = scope.launch { combineStates() }
            if (onAlwaysOn) tunnelsController.handleAlwaysOn()
            return START_NOT_STICKY
        }

        override fun onDestroy() {
            // Runs in the controller's scope: the service's own scope ends here.
            controller.scope.launch(controller.handler) { destroyTunnel() }
            serviceScopeJob.cancel()
            super.onDestroy()
        }

        internal suspend fun closeOrShutdown() = controller.closeVpnService()

        /**
         * Reposts under the same id, so the existing notification is replaced rather than a new
         * one added.
         */
        internal fun updateNotification(statistic: Statistic, state: State) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification(statistic, state))
        }

        /**
         * Traffic is appended only while Running, and only when the statistic belongs to the same
         * tunnel, so a stale statistic from another tunnel is ignored. `upTime` is divided by 1000
         * to get seconds, e.g. 3 725 000 becomes 3725 and is shown as "1:02:05".
         */
        private fun buildNotification(statistic: Statistic, state: State): Notification {
            var text = getString(
                when (state) {
                    is State.Up.Running -> R.string.notification_state_running
                    is State.Up.Error -> R.string.notification_state_error
                    is State.Up.NoConnectivity -> R.string.notification_state_no_connectivity
                    is State.Down -> R.string.notification_state_down
                }
            )
            if (state is State.Up.Running && statistic.tunnelId == state.tunnelId) {
                val traffic = statistic.transferStatistic
                text += " · ${DateUtils.formatElapsedTime(statistic.upTime / 1000)}" +
                    " · ↓ ${Formatter.formatShortFileSize(this, traffic.rxBytes)}" +
                    " ↑ ${Formatter.formatShortFileSize(this, traffic.txBytes)}"
            }
            // The title falls back to the app name when no tunnel is up. `setOnlyAlertOnce` keeps
            // frequent updates from alerting again.
            return NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_tile)
                .setContentTitle(state.tunnelId?.name ?: getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .apply {
                    // Retry appears only in the two failed Up states, matching the recovery path
                    // driven by `retryFlow`.
                    if (state is State.Up.Error || state is State.Up.NoConnectivity) {
                        addAction(0, getString(R.string.notification_retry), retryIntent)
                    }
                }
                .build()
        }
    }

    private companion object {
        /**
         * On these network types a tunnel's `wifiConfig` is preferred when one is set.
         */
        val homeNetworkTypes = listOf(NetworkType.Wifi, NetworkType.Other)
        /**
         * Shared by every controller instance, so connection ids never repeat within the process.
         */
        val sessionIdCounter = AtomicLong()
        const val ACTION_RETRY = "net.alvanix.app.wg.android.backend.controller.ACTION_RETRY"
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "vpn"
    }

}
