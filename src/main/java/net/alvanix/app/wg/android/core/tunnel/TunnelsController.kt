/*
 * Keeps the VPN tunnel in step with sign-in state and the stored tunnel list. It restores the last
 * saved tunnel at startup or on an always-on request, and stops the running tunnel when sign-in is
 * lost or its entry disappears. All coroutines share one scope limited to a single thread, so
 * their bodies interleave only at suspension points. initialize must run before any other public
 * method, since each one joins the startup job it creates.
 */
package net.alvanix.app.wg.android.core.tunnel

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

import net.alvanix.app.wg.android.backend.base.BackendController
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.common.BackendErrorCause
import net.alvanix.app.wg.android.data.model.common.Result
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.repository.authentication.AuthenticationRepository
import net.alvanix.app.wg.android.data.repository.tunnels.TunnelsRepository
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers

import timber.log.Timber

class TunnelsController(
    private val authRepository: AuthenticationRepository,
    private val tunnelsRepository: TunnelsRepository,
    appDispatchers: AppDispatchers,
    val backendController: BackendController,
) {
    /**
     * Logs and prints a failure from a launched coroutine, then rethrows it rather than swallowing
     * it.
     */
    private val handler = CoroutineExceptionHandler { _, exception ->
        Timber.e(exception, "Coroutine crashed")
        exception.printStackTrace()
        throw exception
    }
    /**
     * SupervisorJob keeps one failing watcher from cancelling the others; limitedParallelism(1)
     * serializes all work on the default dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + appDispatchers.default.limitedParallelism(1))
    /**
     * Assigned only by initialize; calling a method that joins it before then fails on the
     * uninitialized lateinit.
     */
    private lateinit var initJob: Job

    fun initialize() {
        initJob = scope.launch(handler) {
            Timber.i("Initialize")
            setSavedTunnelUp()
        }

        // Drop the active tunnel and the saved one once we are no longer authenticated
        scope.launch(handler) {
            // Starts watching only after the restore attempt. Any non-authenticated value,
            // including the first one collected, stops the tunnel and clears the saved id so it is
            // not restored later.
            initJob.join()
            authRepository.authState.collect { state ->
                if (state != AuthenticationRepository.InternalAuthenticationState.Authenticated) {
                    Timber.w("Not authenticated: state($state). Setting tunnel down")
                    setTunnelDown()
                    tunnelsRepository.saveLastTunnelId(null)
                }
            }
        }

        // Stop the active tunnel if it disappeared from the stored tunnels
        scope.launch(handler) {
            initJob.join()
            tunnelsRepository.tunnelsUpdatedFlow.collect {
                // With no active tunnel the update is ignored; otherwise that tunnel's protocol
                // list is fetched and searched by id.
                val tunnelId = backendController.currentTunnelId.firstOrNull() ?: return@collect
                val tunnels = tunnelsRepository.localDataStore.fetchTunnels(tunnelId.protocol)
                if (tunnels.find { it.id == tunnelId } == null) {
                    Timber.w("Could not find active tunnel on tunnels changed")
                    setTunnelDown()
                }
            }
        }

        scope.launch(handler) {
            initJob.join()
            // Mirrors each current tunnel id reported by the backend into the repository, but only
            // after startup is done.
            backendController.currentTunnelId.collect { tunnelId ->
                tunnelsRepository.saveActiveTunnelId(tunnelId)
            }
        }
    }

    /**
     * Restores the saved tunnel on an always-on request; the helper returns early if a tunnel is
     * already up or the user is not authenticated.
     */
    fun handleAlwaysOn() {
        scope.launch(handler) {
            initJob.join()
            Timber.i("HandleAlwaysOn")
            setSavedTunnelUp()
        }
    }

    /**
     * Works only while we are authenticated.
     * Returns early if there is an active tunnel.
     * If there is no active tunnel, it tries to start the last saved tunnel.
     */
    private suspend fun setSavedTunnelUp() {

        // Takes a single reading of the backend's current tunnel; null means nothing is running.
        val currentTunnelId = backendController.currentTunnelId.firstOrNull()

        if (currentTunnelId != null) {
            Timber.i("Tunnel is already started")
            return
        }

        val state = authRepository.authState.firstOrNull()
        if (state != AuthenticationRepository.InternalAuthenticationState.Authenticated) {
            Timber.w("Not authenticated: state($state). Abort")
            return
        }

        val lastTunnelId = tunnelsRepository.localDataStore.lastTunnelId.firstOrNull()
        // A missing or invalid saved id quietly ends the restore without logging.
        if (lastTunnelId == null || !lastTunnelId.isValid()) {
            return
        }

        val tunnel = tunnelsRepository.localDataStore.fetchTunnel(lastTunnelId)
        if (tunnel == null) {
            Timber.w("Could not find saved tunnel")
            return
        }

        val configs = tunnelsRepository.localDataStore.fetchConfigs(tunnel.id)
        if (configs == null) {
            Timber.w("Could not find configs for saved tunnel ${tunnel.id}")
            return
        }

        Timber.i("Setting saved tunnel ${tunnel.id} up")
        // A failure here is only logged, so neither initialize nor handleAlwaysOn sees it.
        val result = backendController.setTunnelUp(tunnel, configs, true)
        if (result.isFailure()) {
            Timber.w("Failed to set saved tunnel ${tunnel.id} up - ${result.errorCause}")
        }
    }

    /**
     * Stops whatever tunnel the backend reports as current. With none running, it returns Success
     * without calling the backend.
     */
    suspend fun setTunnelDown(): Result<Unit> {
        initJob.join()
        return backendController.currentTunnelId.firstOrNull()
            ?.run {
                setTunnelDown(this)
            }
            ?: Result.Success(Unit)
    }

    suspend fun setTunnelUp(tunnel: Tunnel, saveTunnelAsUp: Boolean): Result<Unit> {
        // An invalid id fails with IllegalArgument before waiting for startup; a tunnel with no
        // stored configs fails the same way.
        if (!tunnel.id.isValid()) {
            return Result.Failure(errorCause = BackendErrorCause.IllegalArgument)
        }
        initJob.join()
        val configs = tunnelsRepository.localDataStore.fetchConfigs(tunnel.id)
        if (configs == null) {
            Timber.w("Could not find configs for tunnel ${tunnel.id}")
            return Result.Failure(errorCause = BackendErrorCause.IllegalArgument)
        } else {
            return backendController.setTunnelUp(tunnel, configs, saveTunnelAsUp)
        }
    }

    /**
     * Validates the id, waits for startup, then returns the backend's result unchanged.
     */
    suspend fun setTunnelDown(id: TunnelId): Result<Unit> {
        if (!id.isValid()) {
            return Result.Failure(errorCause = BackendErrorCause.IllegalArgument)
        }
        initJob.join()
        return backendController.setTunnelDown(id)
    }
}
