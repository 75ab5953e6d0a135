/*
 * Lists the request failure causes that a Failure Result can carry; only Http and Internal keep
 * any detail.
 */
package net.alvanix.app.wg.android.data.model.common

sealed interface RequestErrorCause : Result.ErrorCause {
    data object Connection : RequestErrorCause
    data object ExpiredSubscription : RequestErrorCause
    // The cause text is accepted but not kept
    class UnAuthenticated() : RequestErrorCause {
        constructor(cause: String) : this()
    }
    data class Http(val message: String, val httpCode: Int): RequestErrorCause {
        /**
         * Mixes httpCode first and then message, so code 404 gives 404 * 31 plus the message hash,
         * wrapping on overflow.
         */
        override fun hashCode(): Int = httpCode.hashCode() * 31 + message.hashCode()

        override fun toString() = "Http(httpCode=$httpCode, message=$message)"
    }
    data class Internal(val cause: Exception): RequestErrorCause
}
