/*
 * Wraps the authentication calls on ApiService in the inherited request helper and converts each
 * result into the app's data models. Linking yields a token together with the pin and demo flag.
 * Fetching authentication data yields a customer, the demo flag and a subscription id. Unlinking
 * returns the request result unconverted.
 */
package net.alvanix.app.wg.android.data.repository.authentication.source.remote

import android.content.Context

import net.alvanix.app.wg.android.api.core.ApiService
import net.alvanix.app.wg.android.data.base.source.remote.BaseRemoteDataSource
import net.alvanix.app.wg.android.data.model.authentication.AuthenticationData
import net.alvanix.app.wg.android.data.model.authentication.LinkedDeviceData
import net.alvanix.app.wg.android.data.model.authentication.LinkedDeviceInfo
import net.alvanix.app.wg.android.model.dto.LinkDeviceRequest

class AuthenticationRemoteDataSource(@JvmField val apiService: ApiService,
                           @JvmField val appContext: Context,
                           @JvmField val appVersionName: String?) : BaseRemoteDataSource() {

    suspend fun unlinkDevice(token: String) = request {
        apiService.unlinkDevice(token)
    }

    suspend fun getAuthenticationData(token: String): AuthenticationServerResponse<AuthenticationData> {
        return request {
            apiService.getAuthenticationData(token)
        }.map { authenticationDataDto ->
            val customer = authenticationDataDto.customer.let {
                // A missing customer becomes the shared Customer.Null object instead of null, so
                // the customer argument is never null; a present customer's numeric id is turned
                // into a string.
                if (it != null) AuthenticationData.Customer(it.id.toString(), it.firstName)
                else AuthenticationData.Customer.Null
            }
            // A subscription id of zero or less is passed on as an empty string
            AuthenticationData(customer, authenticationDataDto.demo, authenticationDataDto.subscriptionId.takeIf { it > 0 }?.toString() ?: "")
        }
    }

    /**
     * The DTO's top-level token and its pin and nested deviceInfo.demo flag are regrouped, with
     * pin and demo going into LinkedDeviceInfo.
     */
    suspend fun linkDevice(requestBody: LinkDeviceRequest): AuthenticationServerResponse<LinkedDeviceData> {
        return request {
            apiService.linkDevice(requestBody)
        }.map { response ->
            LinkedDeviceData(response.token, LinkedDeviceInfo(response.pin, response.deviceInfo.demo))
        }
    }
}
