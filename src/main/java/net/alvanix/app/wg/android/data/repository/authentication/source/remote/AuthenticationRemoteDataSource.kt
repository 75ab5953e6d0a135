package net.alvanix.app.wg.android.data.repository.authentication.source.remote

import android.content.Context

import androidx.appcompat.view.menu.BaseMenuWrapper

import net.alvanix.app.wg.android.api.core.ApiService
import net.alvanix.app.wg.android.data.model.authentication.AuthenticationData
import net.alvanix.app.wg.android.data.model.authentication.LinkedDeviceData
import net.alvanix.app.wg.android.data.model.authentication.LinkedDeviceInfo

import okio.ByteString

import org.json.JSONObject

class AuthenticationRemoteDataSource(@JvmField val apiService: ApiService,
                           @JvmField val hashGenerator: ByteString.Companion?,
                           @JvmField val appContext: Context?,
                           @JvmField val appVersionName: String?) : BaseMenuWrapper() {

    suspend fun unlinkDevice(token: String) = request {
        apiService.unlinkDevice(token)
    }

    suspend fun getAuthenticationData(token: String): AuthenticationServerResponse<AuthenticationData> {
        return request {
            apiService.getAuthenticationData(token)
        }.map { authenticationDataDto ->
            val customer = authenticationDataDto.customer.let {
                // A missing customer becomes Customer.Null rather than null, and the numeric id is
                // carried as a string.
                if (it != null) AuthenticationData.Customer(it.id.toString(), it.firstName)
                else AuthenticationData.Customer.Null
            }
            // A subscription id of zero or less is passed on as an empty string
            AuthenticationData(customer, authenticationDataDto.demo, authenticationDataDto.subscriptionId.takeIf { it > 0 }?.toString() ?: "")
        }
    }

    /**
     * The result pairs the returned token with the pin and the demo flag taken from deviceInfo.
     */
    suspend fun linkDevice(requestJson: JSONObject): AuthenticationServerResponse<LinkedDeviceData> {
        return request {
            // The header is built from appVersionName on each call, inside the request block,
            // before linkDevice is sent.
            val header = header(appVersionName)
            apiService.linkDevice(requestJson, header)
        }.map { response ->
            LinkedDeviceData(response.token, LinkedDeviceInfo(response.pin, response.deviceInfo.demo))
        }
    }
}
