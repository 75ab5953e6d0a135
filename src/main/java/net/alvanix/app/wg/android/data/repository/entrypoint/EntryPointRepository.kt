/*
 * Finds a reachable entry point host by health-checking candidate hosts, and keeps the result in a
 * Deferred string in which an empty result means no point. Candidates come from the local store
 * while its ts is under one minute old, and otherwise from the remote source, which also refreshes
 * the store. resolveEntryPointIfNeeded holds the mutex and checks twice, so concurrent callers
 * share one resolution. resetEntryPointIfNeeded takes the same mutex and replaces an empty or
 * failed result, so the next call resolves again.
 */
package net.alvanix.app.wg.android.data.repository.entrypoint

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.alvanix.app.wg.android.data.repository.entrypoint.source.local.EntryPointsLocalDataSource
import net.alvanix.app.wg.android.data.repository.entrypoint.source.remote.EntryPointsRemoteDataSource
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.http.HttpTimeoutTag
import net.alvanix.app.wg.android.utils.network.ConnectivityTracker
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

class EntryPointRepository(
    private val localDataSource: EntryPointsLocalDataSource,
    private val remoteDataSource: EntryPointsRemoteDataSource,
    private val connectivityTracker: ConnectivityTracker,
    private val client: OkHttpClient,
    private val appDispatchers: AppDispatchers
) {

    private val mutex = Mutex()
    /**
     * Starts out completed with an empty string, so the first await returns at once and reads as
     * unresolved.
     */
    var entryPoint: Deferred<String> = CompletableDeferred<String>().apply { complete("") }
        private set

    private suspend fun resolveAvailableEntryPoints(): List<String> {
        // Stored points are used while their ts plus one minute is still ahead of now
        val stored = localDataSource.points.get().takeIf {
            it.ts + TimeUnit.MINUTES.toMillis(1) > System.currentTimeMillis()
        }
        // A stale store (null from takeIf) and an empty list both fall through to the remote
        // fetch.
        if (!stored?.points.isNullOrEmpty()) {
            return requireNotNull(stored?.points)
        }

        return remoteDataSource.getEntryPoints().also {
            localDataSource.points.set(EntryPointsLocalDataSource.EntryPoints(it))
        }
    }

    private suspend fun resolveEntryPointInternal(
        points: List<String>
    ): String {
        if (points.isEmpty()) {
            throw IOException("No entry points")
        }
        // Points are tried in list order, and the first one whose health check succeeds is
        // returned.
        for (point in points) {
            val request = Request.Builder()
                .url("https://${point}/hcheck/")
                .tag(HttpTimeoutTag::class.java, HttpTimeoutTag())
                .build()
            if (checkEntryPoint(request, point)) {
                return point
            }
            // After a failed check the loop stops if the device is offline, instead of trying the
            // remaining points.
            if (!connectivityTracker.isConnected()) {
                Timber.i("No connection. Aborting resolution")
                throw IOException("No internet connection")
            } else {
                continue
            }
        }
        throw IOException("No point was resolved")
    }

    // Any failure while calling the health check counts as an unreachable point
    private suspend fun checkEntryPoint(request: Request, point: String): Boolean =
        withContext(appDispatchers.io) {
            try {
                client.newCall(request).execute().use {
                    Timber.i("${point}: Response: ${it}")
                    it.isSuccessful
                }
            } catch (e: Exception) {
                // Rethrows if the coroutine was cancelled, so a cancelled check is not reported as
                // an unreachable point.
                ensureActive()
                Timber.e(e, "${point} can’t be reached.")
                false
            }
        }

    /**
     * Rethrows the exception stored in entryPoint if the resolution failed.
     */
    suspend fun isEntryPointResolved(): Boolean = entryPoint.await().isNotEmpty()

    public suspend fun resolveEntryPointIfNeeded() {
        if (isEntryPointResolved()) {
            return
        }
        // Checked again under the lock so that callers waiting on the mutex reuse the Deferred
        // stored by whoever resolved first.
        val point = mutex.withLock {
            if (isEntryPointResolved()) {
                entryPoint
            } else {
                resolveEntryPoint().apply {
                    entryPoint = this
                }
            }
        }.await()
        // Cancelled or offline resolutions complete with an empty string, and that empty result
        // becomes an exception here.
        if (point.isEmpty()) {
            throw IOException("No point was resolved")
        }
    }

    /**
     * Runs in GlobalScope, so resolution keeps going after the caller is cancelled. A failed
     * Deferred stays in entryPoint until resetEntryPointIfNeeded replaces it.
     */
    private fun resolveEntryPoint(): Deferred<String> = GlobalScope.async(appDispatchers.io) {
        try {
            resolveEntryPointInternal(resolveAvailableEntryPoints())
        } catch (e: Exception) {
            if (e is CancellationException) {
                return@async ""
            }
            // While online, the failure is wrapped and thrown to every awaiter. While offline, the
            // Deferred completes empty instead.
            if (connectivityTracker.isConnected()) {
                throw IOException(e)
            }
            Timber.i("No connection on resolution")
            ""
        }
    }

    /**
     * Returns the reset's job, so that a retry can wait until it is done.
     */
    fun resetEntryPointIfNeeded(): Job {
        return GlobalScope.launch(appDispatchers.io) {
            mutex.withLock {
                // Awaiting a failed Deferred throws, and that case counts as unresolved so the
                // Deferred gets replaced.
                val isResolved = try {
                    isEntryPointResolved()
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
                if (!isResolved) {
                    entryPoint = CompletableDeferred<String>().apply { complete("") }
                }
            }
        }
    }

}
