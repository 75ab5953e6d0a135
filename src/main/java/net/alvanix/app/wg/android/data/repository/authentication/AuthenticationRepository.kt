/*
 * Derives an authentication state from locally stored token and authentication data, and serves
 * authentication and device-link data from local storage before falling back to the remote source.
 * Successful remote results are saved locally. getAuthenticationData fails as UnAuthenticated when
 * no non-empty token is stored. clearAuthentication may unlink the device remotely, then always
 * wipes the local compound data when a token exists.
 */
package net.alvanix.app.wg.android.data.repository.authentication

import android.os.Build
import android.provider.Settings

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.shareIn

import net.alvanix.app.wg.android.data.model.authentication.AuthenticationData
import net.alvanix.app.wg.android.data.model.authentication.LinkedDeviceData
import net.alvanix.app.wg.android.data.model.common.RequestErrorCause
import net.alvanix.app.wg.android.data.model.common.Result
import net.alvanix.app.wg.android.data.repository.authentication.source.local.AuthenticationLocalDataSource
import net.alvanix.app.wg.android.data.repository.authentication.source.remote.AuthenticationRemoteDataSource
import net.alvanix.app.wg.android.model.dto.LinkDeviceRequest

import timber.log.Timber

class AuthenticationRepository(
    val localDataSource: AuthenticationLocalDataSource,
    val remoteDataSource: AuthenticationRemoteDataSource,
) {
    enum class InternalAuthenticationState {
        Initial,
        Linked,
        Authenticated,
    }

    /**
     * Valid auth data outranks the token, so an empty token with valid authData still yields
     * Authenticated. Repeats are dropped; upstream starts on the first collector, runs in
     * GlobalScope, and replays the latest state to later collectors.
     */
    val authState = combine(
        localDataSource.token,
        localDataSource.authData,
    ) { token, authData ->
        when {
            authData?.isValid == true -> InternalAuthenticationState.Authenticated
            token?.isNotEmpty() == true -> InternalAuthenticationState.Linked
            else -> InternalAuthenticationState.Initial
        }
    }.distinctUntilChanged().shareIn(
        scope = GlobalScope,
        started = SharingStarted.Lazily,
        replay = 1
    )

    /**
     * With no stored token there is nothing to unlink or clear, so local data is left untouched.
     * Every path returns Success, whatever the unlink outcome.
     */
    suspend fun clearAuthentication(skipUnlink: Boolean): Result<Unit>{
        val token = localDataSource.token.firstOrNull()
        if (token === null || token.isEmpty()) {
            return Result(Result.Status.Success, Unit, null)
        }
        if (!skipUnlink) {
            // Unlinked before the local data goes: the auth screen then registers the device again,
            // which must not find it still linked. A failed unlink is only logged.
            val unlinkResponse = remoteDataSource.unlinkDevice(token)
            if (unlinkResponse.isFailure()) {
                Timber.e("Failed to unlink device; cause(%s)", unlinkResponse.errorCause!!)
            }
        }
        localDataSource.clearAuthenticationCompoundData()
        return Result(Result.Status.Success, Unit, null)
    }

    suspend fun getAuthToken(): String? {
        val token = localDataSource.token.firstOrNull()
        // An empty token counts as absent, the same as null.
        return if (token === null || token.isEmpty()) {
            null
        } else {
            token
        }
    }

    suspend fun getAuthenticationData(forceRefresh: Boolean): Result<AuthenticationData>{
        // Without forceRefresh, stored data is returned only while it is still valid; otherwise
        // the remote source is asked.
        if (!forceRefresh) {
            val authData = localDataSource.authData.firstOrNull()
            if (null != authData && authData.isValid) {
                return Result(Result.Status.Success, authData, null)
            }
        }
        val authToken = getAuthToken() ?: return Result(Result.Status.Failure, null, RequestErrorCause.UnAuthenticated())
        val result = remoteDataSource.getAuthenticationData(authToken)
        if (result.isSuccessful()) {
            // Only valid data is cached, but the remote result is returned as-is, even when its
            // data is invalid or the call failed.
            result.data!!.takeIf { it.isValid }?.let {
                localDataSource.saveAuthenticationData(it)
            }
        }
        return result
    }

    suspend fun getLinkedDeviceData(): Result<LinkedDeviceData> {
        val localResponse = localDataSource.getLinkedDeviceData()
        // Stored link data short-circuits the network call.
        localResponse?.let { return Result(Result.Status.Success, it, null) }
        // Format is "android:<ANDROID_ID>:<model>:<version name>".
        val deviceId = "android:${Settings.Secure.getString(remoteDataSource.appContext.contentResolver, Settings.Secure.ANDROID_ID)}:${Build.MODEL}:${remoteDataSource.appVersionName}"
        // Device challenge: hex-encoded HMAC-SHA256 of the device id
        val keySpec = SecretKeySpec("HMAC_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8), "HmacSHA256")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(keySpec)
        // Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned (-1
        // gives "ff"), so the 32-byte digest yields 64 characters.
        val deviceChallenge = mac.doFinal(deviceId.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        val response = remoteDataSource.linkDevice(LinkDeviceRequest(deviceId, deviceChallenge))
        if (response.isSuccessful()) {
            // Only a successful response is stored; a failure is returned unchanged, so the next
            // call tries linking again.
            localDataSource.saveLinkedDeviceData(response.data!!)
        }
        return response
    }
}
