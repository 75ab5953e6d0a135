/*
 * Gives remote data sources one request wrapper. Each call first makes sure an entry point is
 * resolved, then runs the Retrofit call and turns the HTTP code or the thrown exception into a
 * Result with a RequestErrorCause. Cancellation is the one exception that escapes.
 */
package net.alvanix.app.wg.android.data.base.source.remote

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

import net.alvanix.app.wg.android.api.core.HttpCode
import net.alvanix.app.wg.android.data.model.common.RequestErrorCause
import net.alvanix.app.wg.android.data.model.common.Result
import net.alvanix.app.wg.android.data.repository.authentication.source.remote.AuthenticationServerResponse
import net.alvanix.app.wg.android.data.repository.entrypoint.EntryPointRepository

import retrofit2.Response

/**
 * Base of the remote data sources: runs their API calls through the resolved entry point.
 */
abstract class BaseRemoteDataSource {

    // Set by the component right after the data source is built.
    lateinit var entryPointRepository: EntryPointRepository

    /**
     * Resolves the entry point first, then runs the call: 401 gives UnAuthenticated, 402 (expired
     * subscription) ExpiredSubscription, any other HTTP error Http, an I/O failure (no entry point
     * included) Connection, anything else Internal.
     */
    suspend fun <T> request(apiCall: suspend () -> Response<T>): AuthenticationServerResponse<T> = try {
        // If entryPointRepository was never set, this access throws
        // UninitializedPropertyAccessException, which ends up as Internal.
        entryPointRepository.resolveEntryPointIfNeeded()
        val response = apiCall()
        // Example: a 404 with the message "Not Found" becomes Http("Not Found", 404).
        when (response.code()) {
            in 200..299 -> Result.Success(response.body() as T)
            HttpCode.Unauthorized.number -> Result.Failure(errorCause = RequestErrorCause.UnAuthenticated(response.message()))
            HttpCode.PaymentRequired.number -> Result.Failure(errorCause = RequestErrorCause.ExpiredSubscription)
            else -> Result.Failure(errorCause = RequestErrorCause.Http(response.message(), response.code()))
        }
    } catch (e: CancellationException) {
        // CancellationException is itself an IllegalStateException, so it is caught before
        // Exception and rethrown. That lets cancellation reach the caller instead of becoming
        // Internal.
        throw e
    } catch (e: IOException) {
        Result.Failure(errorCause = RequestErrorCause.Connection)
    } catch (e: Exception) {
        Result.Failure(errorCause = RequestErrorCause.Internal(e))
    }
}
