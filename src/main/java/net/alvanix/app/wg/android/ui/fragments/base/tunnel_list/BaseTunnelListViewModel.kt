/*
 * Drives a tunnel list screen: it loads tunnels into a UiState flow, turns single tunnels up or
 * down through TunnelsController, and switches between protocol versions. loadTunnels runs one job
 * that emits Loading, fetches from TunnelsRepository and passes each Result to
 * handleTunnelsResult, whose per-cause handlers choose the next state and may post messages. When
 * a handler returns false, the same job fetches again. Screen requests arrive on eventsChannel and
 * are handled by a coroutine started in init. The lateinit collaborators must be assigned before
 * events are sent or any method runs.
 */
package net.alvanix.app.wg.android.ui.fragments.base.tunnel_list

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.core.tunnel.TunnelsController
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.common.BackendErrorCause
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.RequestErrorCause
import net.alvanix.app.wg.android.data.model.common.Result
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.model.network.ConnectionStatus
import net.alvanix.app.wg.android.data.repository.authentication.AuthenticationRepository
import net.alvanix.app.wg.android.data.repository.tunnels.TunnelsRepository
import net.alvanix.app.wg.android.ui.fragments.base.BaseViewModel
import net.alvanix.app.wg.android.ui.fragments.base.ShowMessageUiEvent
import net.alvanix.app.wg.android.ui.fragments.base.UiEvent
import net.alvanix.app.wg.android.utils.app.AppRestarter
import net.alvanix.app.wg.android.utils.network.ConnectivityTracker
import timber.log.Timber
import kotlin.system.exitProcess

/**
 * Base for tunnel list screens: state goes out through uiState, settingTunnelId and
 * settingProtocolVersion, and one-off messages go through the inherited _events.
 */
abstract class BaseTunnelListViewModel : BaseViewModel() {
    sealed interface UiState {
        object Empty : UiState
        object Loading : UiState
        /**
         * Carries the connection status read when a fetch failed with no data to show.
         */
        class AwaitingConnection(val status: ConnectionStatus) : UiState
        class Content(val tunnels: List<Tunnel>) : UiState
        object Error : UiState
        object Unavailable : UiState
        object UpdateOverlayRequired : UiState

        /** Only shown tunnels take changes (adapter updates, up/down). */
        fun shouldUpdateData() = this is Content
    }

    sealed interface Event {
        object OpenTelegram : Event
        object OnSwipeRefresh : Event
    }

    /**
     * Emitted by clearTunnels so the screen drops the list it holds.
     */
    object ClearTunnelsUiEvent : UiEvent

    /** The screen's requests, handled in order by the view model. */
    val eventsChannel = Channel<Event>(Channel.UNLIMITED)

    /**
     * Appended after a newline by addSavedDataUsageErrorMessage to error messages whose handlers
     * fall back to the data carried by the result.
     */
    private val savedDataErrorMessage: String by lazy { "" }

    /**
     * Starts as Empty. It is protected so subclasses can emit their own states.
     */
    protected val _uiState = MutableStateFlow<UiState>(UiState.Empty)
    val uiState: StateFlow<UiState> = _uiState

    /**
     * Id of the tunnel whose up or down request is running, or null. It is reset when that job
     * completes for any reason.
     */
    protected val _settingTunnelId = MutableStateFlow<TunnelId?>(null)
    val settingTunnelId: StateFlow<TunnelId?> = _settingTunnelId

    /**
     * True only while the job launched by setProtocolVersion is running.
     */
    private val _settingProtocolVersion = MutableStateFlow(false)
    val settingProtocolVersion: StateFlow<Boolean> = _settingProtocolVersion

    lateinit var tunnelsRepository: TunnelsRepository
    lateinit var authRepository: AuthenticationRepository
    lateinit var tunnelsController: TunnelsController
    lateinit var appRestarter: AppRestarter
    lateinit var connectivityTracker: ConnectivityTracker

    /**
     * loadTunnels ignores calls while this job is active, so callers cancel it first to force a
     * new load.
     */
    var tunnelsJob: Job? = null
    private var setTunnelStateJob: Job? = null
    var setProtocolJob: Job? = null

    init {
        viewModelScope.launch {
            // Runs for the life of viewModelScope. Events are taken one at a time, and a refresh
            // only launches a job, so it does not block later events.
            for (event in eventsChannel) when (event) {
                // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed
                // to start the view intent from it.
                Event.OpenTelegram -> appContext.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_app_bot?start=pincode"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                Event.OnSwipeRefresh -> {
                    // a forced reload replaces a running one
                    tunnelsJob?.cancel()
                    loadTunnels(true)
                }
            }
        }
    }

    /**
     * Returns true once the result is settled. It returns false only from handleConnectionResult,
     * after waiting offline with nothing to show, which makes loadTunnels fetch again. On success
     * the data is asserted non-null.
     */
    suspend fun handleTunnelsResult(result: Result<List<Tunnel>>): Boolean {
        if (result.isSuccessful) {
            setContentState(result.data!!)
            return true
        }
        // The cast fails with ClassCastException if the cause is not a RequestErrorCause. Causes
        // matched by no other branch are treated as internal errors.
        return when (result.errorCause as RequestErrorCause) {
            is RequestErrorCause.Internal -> handleInternalResult(result)
            RequestErrorCause.Connection -> handleConnectionResult(result)
            is RequestErrorCause.UnAuthenticated -> handleUnauthenticatedResult()
            RequestErrorCause.ExpiredSubscription -> handleExpiredSubscriptionResult()
            is RequestErrorCause.Http -> handleHttpResult(result)
            else -> handleInternalResult(result)
        }
    }

    protected suspend fun handleExpiredSubscriptionResult(): Boolean {
        // Cached tunnels are cleared before the UI switches to Unavailable, so the list cannot show
        // stale entries.
        clearTunnels()
        _uiState.emit(UiState.Unavailable)
        return true
    }

    protected suspend fun notifyAboutError(message: String) {
        _events.emit(ShowMessageUiEvent(message, true))
    }

    /**
     * Acts only while Content is shown and no other up/down job is active; otherwise the call is
     * silently dropped.
     */
    fun setTunnelUp(tunnel: Tunnel) {
        if (_uiState.value.shouldUpdateData() && setTunnelStateJob?.isActive != true) {
            // Set before the launch: an immediately finished job clears it again.
            _settingTunnelId.value = tunnel.id
            setTunnelStateJob = viewModelScope.launch {
                // invokeOnCompletion fires on normal end, failure and cancellation alike, so the
                // spinner id is always reset.
                coroutineContext.job.invokeOnCompletion {
                    _settingTunnelId.value = null
                }

                val result = tunnelsController.setTunnelUp(tunnel, false)
                handleSetTunnelResult(result)
            }
        }
    }

    /**
     * Shares setTunnelStateJob with setTunnelUp, so an up request and a down request never run
     * together.
     */
    fun setTunnelDown(tunnelId: TunnelId) {
        if (_uiState.value.shouldUpdateData() && setTunnelStateJob?.isActive != true) {
            _settingTunnelId.value = tunnelId
            setTunnelStateJob = viewModelScope.launch {
                coroutineContext.job.invokeOnCompletion {
                    _settingTunnelId.value = null
                }

                val result = tunnelsController.setTunnelDown(tunnelId)
                handleSetTunnelResult(result)
            }
        }
    }

    /**
     * The code and message are joined with a space, for example "404 Not Found". Any data the
     * result still carries is shown, or Empty if there is none.
     */
    protected suspend fun handleHttpResult(result: Result<List<Tunnel>>): Boolean {
        val cause = result.errorCause as RequestErrorCause.Http
        val message = appContext.getString(R.string.request_error_msg_http, "${cause.httpCode} ${cause.message}")
        notifyAboutError(addSavedDataUsageErrorMessage(message))
        setContentState(result.data)
        return true
    }

    /**
     * The text is the cause's message, or an empty argument when the cause is not Internal or has
     * no message.
     */
    protected suspend fun handleInternalResult(result: Result<List<Tunnel>>): Boolean {
        val message = appContext.getString(R.string.request_error_msg_internal, (result.errorCause as? RequestErrorCause.Internal)?.cause?.message ?: "")
        notifyAboutError(addSavedDataUsageErrorMessage(message))
        setContentState(result.data)
        return true
    }

    /**
     * Shows the message first, then clears the cached tunnels and the authentication, and leaves
     * the list Empty.
     */
    private suspend fun handleUnauthenticatedResult(): Boolean {
        val message = appContext.getString(R.string.request_error_msg_unauthenticated)
        notifyAboutError(message)

        clearTunnels()
        authRepository.clearAuthentication(true)
        _uiState.emit(UiState.Empty)

        return true
    }

    /**
     * Clears the same data as an unauthenticated result but shows no message and does not change
     * uiState.
     */
    fun logout() {
        viewModelScope.launch {
            clearTunnels()
            authRepository.clearAuthentication(false)
        }
    }

    /**
     * With no data: Connected leads to Error; LimitedConnectivity or Disconnected leads to
     * AwaitingConnection and waits. With data: a status-specific message is shown and the data is
     * kept.
     */
    protected suspend fun handleConnectionResult(result: Result<List<Tunnel>>): Boolean {
        val status = connectivityTracker.connectionStatus.first()
        if (result.data.isNullOrEmpty()) {
            if (status is ConnectionStatus.Connected) {
                // online but the server does not answer: the restart screen
                _uiState.emit(UiState.Error)
                return true
            } else {
                _uiState.emit(UiState.AwaitingConnection(status))
                // Suspends the load job until the tracker reports Connected. Cancelling
                // tunnelsJob, as a swipe refresh does, ends the wait.
                connectivityTracker.connectionStatus.first { it is ConnectionStatus.Connected }
                return false
            }
        } else {
            val message = when (status) {
                is ConnectionStatus.Connected -> appContext.getString(
                    R.string.request_error_msg_connection_unreachable_server,
                )
                is ConnectionStatus.LimitedConnectivity -> appContext.getString(
                    R.string.request_error_msg_connection_limited_connectivity,
                )
                is ConnectionStatus.Disconnected -> appContext.getString(
                    R.string.request_error_msg_connection_no_connection,
                )
            }
            notifyAboutError(addSavedDataUsageErrorMessage(message))
            setContentState(result.data)
            return true
        }
    }

    protected fun addSavedDataUsageErrorMessage(message: String) =
        "$message\n$savedDataErrorMessage"

    /**
     * Has no guard against repeated calls; each call replaces the setProtocolJob reference. The
     * last tunnel id is always cleared, and the active id only when the stored last tunnel uses
     * the other version.
     */
    fun setProtocolVersion(isV2: Boolean) {
        setProtocolJob = viewModelScope.launch {
            _settingProtocolVersion.value = true
            coroutineContext.job.invokeOnCompletion { _settingProtocolVersion.value = false }
            val prevLastTunnelId = tunnelsRepository.lastTunnelId.firstOrNull()
            if (prevLastTunnelId != null && prevLastTunnelId.protocol.isV2 != isV2) {
                tunnelsRepository.saveActiveTunnelId(null)
            }
            tunnelsRepository.saveLastTunnelId(null)

            // isV2 true selects Vless, false selects Awg.
            val protocol = if (isV2) Protocol.Vless else Protocol.Awg
            val tunnelId = tunnelsController.backendController.lastTunnelId.firstOrNull()
            // Same library version: store the protocol and reload without restarting
            if (tunnelId == null || tunnelId.protocol.isV2 == isV2) {
                tunnelsRepository.localDataStore.setProtocol(protocol)
                tunnelsJob?.cancel()
                loadTunnels(false)
            } else {
                // The message receives 2 for v2 and 1 otherwise.
                val message = appContext.getString(R.string.tunnels_loading_library_for_version_msg, if (isV2) 2 else 1)
                _events.emit(ShowMessageUiEvent(message, true))

                //try to turn off current tunnel
                val turnoff = async {
                    tunnelsController.setTunnelDown()
                }
                //wait 1 sec
                delay(1000)
                turnoff.await()

                // Saved only after the tunnel is down and before the process ends.
                tunnelsRepository.localDataStore.setProtocol(protocol)

                // Restart the application
                val ctx = appRestarter.appContext
                val pm = ctx.packageManager
                val packageName = ctx.packageName
                val intent = pm.getLaunchIntentForPackage(packageName)
                // Throws if the package has no launch intent.
                val componentName = intent!!.component
                // The relaunch intent clears the task, and exitProcess(0) ends this process right
                // after the activity start is requested.
                val mainIntent = Intent.makeRestartActivityTask(componentName)
                mainIntent.setPackage(packageName)
                ctx.startActivity(mainIntent)
                Timber.i("Exiting process on app restart")
                exitProcess(0)
            }
        }
    }

    /**
     * A null or empty list gives Empty; anything else gives Content.
     */
    private suspend fun setContentState(tunnels: List<Tunnel>?) {
        val newState = if (tunnels.isNullOrEmpty()) {
            UiState.Empty
        } else {
            UiState.Content(tunnels)
        }

        _uiState.emit(newState)
    }

    /**
     * Successful results need no action here. A failure's cause is cast to BackendErrorCause, and
     * the message is sent from a new coroutine because this function does not suspend.
     */
    private fun handleSetTunnelResult(result: Result<Unit>) {
        if (result.isFailure) {
            val error = result.errorCause as BackendErrorCause
            Timber.e("Backend error: $error")
            viewModelScope.launch {
                val errorMessageRes = when (error) {
                    is BackendErrorCause.UnableToStartVpn -> R.string.backend_error_msg_unable_to_start_vpn
                    is BackendErrorCause.VpnNotAuthorized -> R.string.backend_error_msg_vpn_not_authorized
                    is BackendErrorCause.BackendInitFailed -> R.string.backend_error_msg_init_failed
                    is BackendErrorCause.Internal -> R.string.backend_error_msg_internal
                    is BackendErrorCause.IllegalState -> R.string.backend_error_msg_illegal_state
                    is BackendErrorCause.IllegalArgument -> R.string.backend_error_msg_illegal_argument
                    is BackendErrorCause.NoConnectivity -> R.string.backend_error_msg_no_connectivity
                }
                _events.emit(ShowMessageUiEvent(appContext.getString(errorMessageRes), true))
            }
        }
    }

    /**
     * update true posts a refreshing message and is passed on to fetchTunnels.
     */
    fun loadTunnels(update: Boolean) {
        if (tunnelsJob?.isActive == true) {
            return
        }

        tunnelsJob = viewModelScope.launch {
            if (update) {
                val message = appContext.getString(R.string.common_msg_refreshing)
                _events.emit(ShowMessageUiEvent(message, false))
            }

            // The protocol is read once per load, so setProtocolVersion cancels and restarts the
            // load to pick up a change.
            val protocol = tunnelsRepository.selectedProtocol.first()

            _uiState.emit(UiState.Loading)
            var handled: Boolean

            // Retry until the result has been handled
            do {
                val tunnelsResult = tunnelsRepository.fetchTunnels(protocol, update)
                handled = handleTunnelsResult(tunnelsResult)
                if (!handled) {
                    _uiState.emit(UiState.Loading)
                }
            } while (!handled)
        }
    }

    /**
     * The repository is cleared before the screen is told, so a reload cannot bring back the old
     * entries.
     */
    suspend fun clearTunnels() {
        tunnelsRepository.clear()
        _events.emit(ClearTunnelsUiEvent)
    }
}
