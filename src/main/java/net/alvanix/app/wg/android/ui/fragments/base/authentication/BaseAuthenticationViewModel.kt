package net.alvanix.app.wg.android.ui.fragments.base.authentication

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlin.math.min
import kotlin.math.pow

import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.data.model.common.RequestErrorCause
import net.alvanix.app.wg.android.data.model.common.Result
import net.alvanix.app.wg.android.data.model.network.ConnectionStatus
import net.alvanix.app.wg.android.data.repository.authentication.AuthenticationRepository
import net.alvanix.app.wg.android.ui.fragments.base.BaseViewModel
import net.alvanix.app.wg.android.ui.fragments.base.ShowMessageUiEvent
import net.alvanix.app.wg.android.utils.network.ConnectivityTracker

/**
 * Base ViewModel that should be re-used during the User Authentication process.
 **/
abstract class BaseAuthenticationViewModel : BaseViewModel() {

    /**
     * Both must be assigned before authenticate() runs, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var authRepository: AuthenticationRepository
    lateinit var connectivityTracker: ConnectivityTracker

    private val _authPinCode: MutableStateFlow<String> = MutableStateFlow("")
    val authPinCode: StateFlow<String> = _authPinCode

    private val _uiState: MutableStateFlow<UiState> = MutableStateFlow(UiState.Initial)
    val uiState: StateFlow<UiState> = _uiState

    /**
     * Starts the authentication process for current device instance.
     * This will:
     *  1. Fetch all required data to authenticate user
     *  2. Await for current device instance to be authenticated (if not)
     */
    suspend fun authenticate() {
        authLoop@ while (true) {
            // An empty authState flow is treated as Initial.
            val state = authRepository.authState.firstOrNull() ?: AuthenticationRepository.InternalAuthenticationState.Initial
            if (state == AuthenticationRepository.InternalAuthenticationState.Authenticated) {
                // An already authenticated state skips both fetch steps. The result is not checked
                // because finishAuthentication only returns Finish.
                executeStep { finishAuthentication() }
                break@authLoop // Authentication process finished
            }
            val step1Result = executeStep { resolveLinkedDeviceData(it) }
            // null means interrupted and ends authentication; false restarts the loop from reading
            // the auth state.
            if (step1Result == null) break@authLoop
            if (!step1Result) continue@authLoop

            val step2Result = executeStep { resolveAuthenticationData(it, state) }
            if (step2Result == null) break@authLoop
            if (!step2Result) continue@authLoop

            val step3Result = executeStep { finishAuthentication() }
            if (step3Result == null) break@authLoop
            if (!step3Result) continue@authLoop

            break@authLoop // Authentication process finished
        }
    }

    private suspend fun resolveLinkedDeviceData(step: Int): StepResult {
        // Set to "Initial" on any new call to fetch linked device data
        _uiState.emit(UiState.Initial)

        val result = authRepository.getLinkedDeviceData()
        if (!result.isSuccessful) return handleFailureResult(step, result)
        val linkedDeviceData = result.data!!
        _authPinCode.emit(linkedDeviceData.info.pin)
        return StepResult.Finish
    }

    private suspend fun resolveAuthenticationData(step: Int, authState: AuthenticationRepository.InternalAuthenticationState): StepResult {
        val linkedDeviceResult = authRepository.getLinkedDeviceData()
        // Without a successful result carrying a non-empty token, step 2 cannot proceed and the
        // whole flow starts over.
        val isDemo = if (linkedDeviceResult.isSuccessful && linkedDeviceResult.data!!.token.isNotEmpty()) {
            linkedDeviceResult.data!!.info.isDemo
        } else {
            return StepResult.StartOver
        }
        // Show "Awaiting on authentication" except on the first attempt for an already known state or a demo instance
        if (!(step == 0 && (authState != AuthenticationRepository.InternalAuthenticationState.Initial || isDemo))) {
            _uiState.emit(UiState.AwaitingOnAuthentication)
        }
        // On the first attempt for a fresh non-demo device, wait 15 seconds before requesting authentication data
        if (step == 0 && authState == AuthenticationRepository.InternalAuthenticationState.Initial && !isDemo) {
            delay(15_000)
        }
        val result = authRepository.getAuthenticationData(true)

        // Continue only if the device has a pin or the fetched data is valid. Otherwise stored
        // authentication is cleared and the flow restarts from step 1.
        if (!(linkedDeviceResult.data!!.info.pin.isNotEmpty() || (result.isSuccessful && result.data!!.isValid))) {
            authRepository.clearAuthentication(false)
            return StepResult.StartOver
        }

        if (!result.isSuccessful) {
            _uiState.emit(UiState.AwaitingOnAuthentication)
            return handleFailureResult(step, result)
        }
        val authenticationData = result.data!!
        return if (authenticationData.isValid) {
            StepResult.Finish
        } else {
            _uiState.emit(UiState.AwaitingOnAuthentication)
            // This polls every 5 s until the authentication data becomes valid.
            StepResult.Retry(5_000)
        }
    }

    private suspend fun finishAuthentication(): StepResult {
        _uiState.emit(UiState.Authenticated)
        return StepResult.Finish
    }

    /**
     * Executes step until required outcome is reached
     * @param step The step to execute
     * @return True if step executed successfully, false if the workflow should start over, null if interrupted
     */
    private suspend fun executeStep(step: suspend (Int) -> StepResult): Boolean? {
        // The counter restarts at 0 for each executeStep call, so step 0 always means the first
        // attempt. That drives the 15 s first-attempt delay and the backoff.
        var attempt = 0
        while (true) {
            // Retry loops without limit; only Finish, StartOver or Interrupt leave this loop.
            when (val stepResult = step(attempt++)) {
                StepResult.Finish -> return true
                StepResult.StartOver -> return false
                is StepResult.Retry -> delay(stepResult.retryDelay)
                StepResult.Interrupt -> return null
            }
        }
    }

    /**
     * Informs user of error and suspends user until call should be retried
     * @param step Step to execute
     * @param result Result with failure cause
     */
    private suspend fun handleFailureResult(step: Int, result: Result<*>): StepResult {
        // Check if error is because the current device is no longer authenticated
        val errCause = result.errorCause!!
        if (errCause is RequestErrorCause.UnAuthenticated) {
            // This clears authentication and returns StartOver, so the loop re-reads the auth
            // state and fetches fresh linked-device data.
            authRepository.clearAuthentication(true)
            _events.emit(
                ShowMessageUiEvent(
                    message = resolveErrorMessage(errCause), isError = true
                )
            )
            return StepResult.StartOver
        }

        // Calculate retry wait period based on retry step of this call
        val retryAfter: Long by lazy { (10000f * 2f.pow(min(step, 3))).toLong() }
        if (errCause == RequestErrorCause.Connection) {
            // Trigger awaiting on connection UI event
            // Should suspend until we are back online
            val connectionStatus = connectivityTracker.connectionStatus.first().takeIf { it !is ConnectionStatus.Connected }
            // A connection error while the tracker already reports Connected is taken as an
            // unreachable server. Interrupt then ends authenticate() entirely rather than
            // retrying.
            if (connectionStatus == null) {
                _uiState.emit(UiState.UnreachableServer)
                return StepResult.Interrupt
            }
            _uiState.emit(UiState.AwaitingOnConnection(connectionStatus))
            // This suspends until connectivity returns. Retry(0) then reruns the same step at
            // once, with its step counter advanced.
            connectivityTracker.connectionStatus.first { it is ConnectionStatus.Connected }
            return StepResult.Retry(0)
        }
        _events.emit(ShowMessageUiEvent(message = resolveErrorMessage(errCause as RequestErrorCause) /* Rest of failure causes */, isError = true))
        // The wait is 10000 * 2^min(step, 3) ms, so 10 s, 20 s and 40 s for steps 0 to 2, then
        // capped at 80 s from step 3 on.
        return StepResult.Retry(retryAfter)
    }

    private fun resolveErrorMessage(cause: RequestErrorCause): String {
        return when (cause) {
            is RequestErrorCause.Internal -> appContext.getString(
                R.string.request_error_msg_internal,
                cause.cause.message ?: ""
            )

            RequestErrorCause.Connection -> appContext.getString(R.string.request_error_msg_connection_unreachable_server)
            is RequestErrorCause.UnAuthenticated -> appContext.getString(R.string.request_error_msg_unauthenticated)
            is RequestErrorCause.Http -> appContext.getString(
                R.string.request_error_msg_http,
                "${cause.httpCode} ${cause.message}"
            )
            // Any other cause
            else -> appContext.getString(R.string.request_error_msg_internal, "")
        }
    }

    sealed interface UiState {
        data object Initial : UiState
        data object Authenticated : UiState
        data object AwaitingOnAuthentication : UiState
        object UnreachableServer : UiState
        /**
         * This is not a data class, so each new instance is unequal to the last and the StateFlow
         * always emits it.
         */
        class AwaitingOnConnection(val connectionStatus: ConnectionStatus) : UiState
    }

    sealed interface StepResult {
        /** Finish */
        data object Finish : StepResult

        /** Retry */
        data class Retry(val retryDelay: Long) : StepResult

        /** On Failure, Start Over */
        data object StartOver : StepResult

        /** Interrupted */
        data object Interrupt : StepResult
    }
}
