/*
 * Lists the backend failure causes that a Failure Result can carry as its errorCause; each one
 * except Internal is a singleton object.
 */
package net.alvanix.app.wg.android.data.model.common

sealed interface BackendErrorCause : Result.ErrorCause {
    data object NoConnectivity : BackendErrorCause
    data object BackendInitFailed : BackendErrorCause
    data object UnableToStartVpn : BackendErrorCause
    data object IllegalArgument : BackendErrorCause
    data object IllegalState : BackendErrorCause
    data object VpnNotAuthorized : BackendErrorCause
    data class Internal(val cause: Exception) : BackendErrorCause
}
