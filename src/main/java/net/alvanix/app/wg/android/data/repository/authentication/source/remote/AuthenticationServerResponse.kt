/*
 * Lets a request's successful data be transformed while failures pass through unchanged, and keeps
 * exceptions from the transform inside the result.
 */
package net.alvanix.app.wg.android.data.repository.authentication.source.remote

import kotlin.coroutines.cancellation.CancellationException

import net.alvanix.app.wg.android.data.model.common.RequestErrorCause
import net.alvanix.app.wg.android.data.model.common.Result

/**
 * The outcome of a server request; a failure carries a RequestErrorCause.
 */
typealias AuthenticationServerResponse<T> = Result<T>

/**
 * Maps the data of a success; a failure keeps its cause, and a throwing transform gives Internal.
 */
inline fun <T, R> AuthenticationServerResponse<T>.map(transform: (T) -> R): AuthenticationServerResponse<R> {
    if (isFailure) {
        // A failure with no cause throws IllegalStateException here, outside the try, so it
        // reaches the caller.
        return Result.Failure(errorCause = checkNotNull(errorCause))
    }
    return try {
        Result.Success(transform(data as T))
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stays cancelled, because the inline transform may
        // suspend when it is called from a suspend function.
        throw e
    } catch (e: Exception) {
        Result.Failure(errorCause = RequestErrorCause.Internal(e))
    }
}
