package net.alvanix.app.wg.android.api.core;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import net.alvanix.app.wg.android.model.dto.AuthenticationDataDto;
import net.alvanix.app.wg.android.model.dto.AwgTunnelsResponse;
import net.alvanix.app.wg.android.model.dto.LinkDeviceRequest;
import net.alvanix.app.wg.android.model.dto.LinkDeviceResponse;
import net.alvanix.app.wg.android.model.dto.VlessTunnelDto;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;

/**
 * Kotlin suspend functions seen from Java: each takes a Continuation and returns Object, either
 * the result or a suspension marker.
 */
public interface ApiService {

    /**
     * The leading slash makes Retrofit resolve this from the host root, ignoring any base URL
     * path.
     */
    @GET("/api/get_device_info/")
    Object getAuthenticationData(
            @Header("Authorization") String authToken,
            Continuation<? super Response<AuthenticationDataDto>> continuation
    );

    /**
     * The only call here without an Authorization header.
     */
    @PUT("register_new_device/")
    Object linkDevice(
            @Body LinkDeviceRequest request,
            Continuation<? super Response<LinkDeviceResponse>> continuation
    );

    @DELETE("v2/delete_device/")
    Object unlinkDevice(
            @Header("Authorization") String authToken,
            Continuation<? super Response<Unit>> continuation
    );

    @GET("v5/get_device_awg_only/")
    Object getAwgTunnels(
            @Header("Authorization") String authToken,
            Continuation<? super Response<AwgTunnelsResponse>> continuation
    );

    @GET("v5/get_device_vless_only/")
    Object getVlessTunnels(
            @Header("Authorization") String authToken,
            Continuation<? super Response<List<VlessTunnelDto>>> continuation
    );

}
