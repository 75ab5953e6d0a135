/*
 * Keeps per-protocol tunnel lists in a local store and refreshes them from a remote source, using
 * the token from the authentication repository. fetchTunnels starts one refresh per protocol at
 * the same time. The requested protocol is checked for expiry and the others are not. It then
 * answers from the local cache, so callers get cached tunnels even when their own refresh failed.
 * Clears and refreshes signal on a shared update flow, and the last tunnel id and selected
 * protocol from the local store are re-exposed as shared flows.
 */
package net.alvanix.app.wg.android.data.repository.tunnels

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.RequestErrorCause
import net.alvanix.app.wg.android.data.model.common.Result
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.repository.authentication.AuthenticationRepository
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.TunnelsLocalDataSource
import net.alvanix.app.wg.android.data.repository.tunnels.source.remote.TunnelsRemoteDataSource

/**
 * The shared flows below run in GlobalScope, so once started they are not tied to any caller's
 * scope.
 */
@OptIn(DelicateCoroutinesApi::class)
class TunnelsRepository(
    val localDataStore: TunnelsLocalDataSource,
    private val remoteDataStore: TunnelsRemoteDataSource,
    private val authRepository: AuthenticationRepository
) {

    /**
     * Carries an empty string as a bare signal after tunnels are cleared or refreshed; with replay
     * 0, only collectors subscribed at the moment of emit receive it.
     */
    private val _tunnelsUpdatedFlow = MutableSharedFlow<String>()
    val tunnelsUpdatedFlow =
        _tunnelsUpdatedFlow.shareIn(
            GlobalScope,
            SharingStarted.WhileSubscribed(),
            replay = 0
        )

    /**
     * Replays the latest stored id to each new collector and keeps running after the first one
     * subscribes, so firstOrNull in validatedLastTunnel reads the current value.
     */
    val lastTunnelId = localDataStore.lastTunnelId
        .distinctUntilChanged()
        .shareIn(GlobalScope, SharingStarted.Lazily, 1)

    // The stored selection; a change of the active tunnel re-emits it, which distinctUntilChanged
    // drops.
    val selectedProtocol: Flow<Protocol> = combine(
        localDataStore.selectedProtocolFlow,
        localDataStore.activeTunnelIdFlow,
        localDataStore.activeTunnelIdFlow
    ) { protocol, _, _ -> protocol }
        .distinctUntilChanged()
        .shareIn(
            GlobalScope,
            SharingStarted.Lazily,
            replay = 1
        )

    /**
     * Refreshes only when forceUpdate is set or isExpired reports the protocol's data as stale;
     * checkExpiry is passed straight to isExpired. A successful remote list is written to the
     * store before the result is built. On failure the remote error cause is returned with Unit.
     * When no refresh is needed, it returns success without a network call.
     */
    private suspend fun updateTunnelsFromRemoteIfNeeded(
        token: String,
        protocol: Protocol,
        checkExpiry: Boolean,
        forceUpdate: Boolean
    ): Result<Unit> {
        if (forceUpdate || localDataStore.isExpired(protocol, checkExpiry)) {
            val result = when (protocol) {
                Protocol.Awg -> remoteDataStore.getAwgTunnels(token)

                Protocol.Vless -> remoteDataStore.getVlessTunnels(token)
            }
                .also {
                    if (it.isSuccessful) {
                        val tunnels = checkNotNull(it.data)
                        localDataStore.setTunnels(protocol, tunnels)
                    }
                }

            return if (result.isFailure) {
                Result(Result.Status.Failure, Unit, checkNotNull(result.errorCause))
            } else {
                checkNotNull(result.data)
                Result(Result.Status.Success, Unit, null)
            }
        }

        return Result(Result.Status.Success, Unit, null)
    }

    /**
     * Clears the saved last tunnel id only when that id belongs to this protocol and is missing
     * from the given list. For example, an Awg id with three cached Awg tunnels, none matching, is
     * cleared, while an id of another protocol is kept.
     */
    private suspend fun validatedLastTunnel(protocol: Protocol, tunnels: List<Tunnel>) {
        val lastTunnelId = lastTunnelId.firstOrNull()?.let {
            if (it.protocol == protocol) it
            else null
        }

        if (lastTunnelId != null && tunnels.none { it.id == lastTunnelId }) {
            saveLastTunnelId(null)
        }
    }

    /**
     * The active id is stored even when null. It is copied to the last tunnel id only when
     * non-null and valid, so clearing the active tunnel keeps the last one.
     */
    suspend fun saveActiveTunnelId(tunnelId: TunnelId?) {
        localDataStore.setActiveTunnelId(tunnelId)

        tunnelId?.takeIf { it.isValid }
            ?.let { saveLastTunnelId(it) }
    }

    suspend fun saveLastTunnelId(tunnelId: TunnelId?) {
        localDataStore.setLastTunnelId(tunnelId)
    }

    /**
     * Each protocol's clear runs as a child of this scope, and coroutineScope returns only after
     * all of them finish.
     */
    suspend fun clear() = coroutineScope {
        Protocol.values.map { launch { localDataStore.clearTunnels(it) } }
        _tunnelsUpdatedFlow.emit("")
        saveLastTunnelId(null)
    }

    suspend fun fetchTunnels(
        protocol: Protocol,
        forceUpdate: Boolean
    ): Result<List<Tunnel>> {
        return coroutineScope {
            // With no token, nothing is fetched and the call fails as UnAuthenticated.
            val token = authRepository.getAuthToken()
                ?: return@coroutineScope Result<List<Tunnel>>(
                    Result.Status.Failure,
                    null,
                    RequestErrorCause.UnAuthenticated()
                )

            val internalUpdateJob = async {
                updateTunnelsFromRemoteIfNeeded(
                    token,
                    protocol,
                    checkExpiry = true,
                    forceUpdate
                )
            }

            // The other protocols refresh alongside the requested one; the requested job is placed
            // first in the awaited list.
            Protocol.values.filter { it != protocol }
                .map {
                    async {
                        updateTunnelsFromRemoteIfNeeded(
                            token,
                            it,
                            checkExpiry = false,
                            forceUpdate
                        )
                    }
                }
                .let { listOf(internalUpdateJob) + it }
                .awaitAll()
                .firstOrNull {
                    // Only UnAuthenticated or ExpiredSubscription failures, from any protocol,
                    // abort with no tunnels. Other failures fall through to the cached path. The
                    // cast expects every error cause to be a RequestErrorCause.
                    it.isFailure && (checkNotNull(it.errorCause) as RequestErrorCause).let { err ->
                        err is RequestErrorCause.UnAuthenticated || err is RequestErrorCause.ExpiredSubscription
                    }
                }
                ?.let {
                    Result<List<Tunnel>>(Result.Status.Failure, null, checkNotNull(it.errorCause))
                }
                ?: run {
                    _tunnelsUpdatedFlow.emit("")

                    val cachedTunnels = localDataStore.fetchTunnels(protocol)

                    validatedLastTunnel(protocol, cachedTunnels)

                    // This job already completed in awaitAll. If it failed, for example with a
                    // network error, the cached list is still returned, but with Failure status.
                    val result = internalUpdateJob.await()

                    if (result.isFailure) {
                        Result(Result.Status.Failure, cachedTunnels, checkNotNull(result.errorCause))
                    } else {
                        checkNotNull(result.data)
                        Result(Result.Status.Success, cachedTunnels, null)
                    }
                }
        }
    }
}
