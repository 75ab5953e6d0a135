/*
 * Declares the app's HTTP calls as Retrofit suspend functions. Each returns Response, so the
 * caller reads the status and body itself; with this return type Retrofit doesn't throw for an
 * error status. Every call but linkDevice takes its Authorization value from the caller, and paths
 * without a leading slash resolve against the base URL.
 */
package net.alvanix.app.wg.android.api.core

import net.alvanix.app.wg.android.model.dto.AuthenticationDataDto
import net.alvanix.app.wg.android.model.dto.AwgTunnelsResponse
import net.alvanix.app.wg.android.model.dto.LinkDeviceRequest
import net.alvanix.app.wg.android.model.dto.LinkDeviceResponse
import net.alvanix.app.wg.android.model.dto.VlessTunnelDto

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT

interface ApiService {

    /**
     * The leading slash makes Retrofit resolve this from the host root, ignoring any base URL
     * path.
     */
    @GET("/api/get_device_info/")
    suspend fun getAuthenticationData(@Header("Authorization") authToken: String): Response<AuthenticationDataDto>

    /**
     * The only call here without an Authorization header.
     */
    @PUT("register_new_device/")
    suspend fun linkDevice(@Body request: LinkDeviceRequest): Response<LinkDeviceResponse>

    /**
     * With Response<Unit> only the status is used; no body value is produced.
     */
    @DELETE("v2/delete_device/")
    suspend fun unlinkDevice(@Header("Authorization") authToken: String): Response<Unit>

    @GET("v5/get_device_awg_only/")
    suspend fun getAwgTunnels(@Header("Authorization") authToken: String): Response<AwgTunnelsResponse>

    @GET("v5/get_device_vless_only/")
    suspend fun getVlessTunnels(@Header("Authorization") authToken: String): Response<List<VlessTunnelDto>>
}
