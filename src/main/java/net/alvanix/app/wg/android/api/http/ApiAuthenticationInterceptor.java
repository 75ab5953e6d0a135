/*
 * Prefixes the value of an outgoing OkHttp request's Authorization header with "Token ", so
 * callers set only the raw token. The shared singleton keeps no state.
 */
package net.alvanix.app.wg.android.api.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class ApiAuthenticationInterceptor implements Interceptor {
    public static final ApiAuthenticationInterceptor INSTANCE = new ApiAuthenticationInterceptor();

    private ApiAuthenticationInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        String token = originalRequest.headers().get("Authorization");
        // An empty header value counts as absent, so such requests pass through unchanged.
        String authToken = token != null && token.length() > 0 ? token : null;

        if (authToken == null) {
            return chain.proceed(originalRequest);
        }

        // header() replaces the existing value, so "abc" is sent as "Token abc" rather than as two
        // headers.
        Request processedRequest = originalRequest.newBuilder()
                .header("Authorization", "Token ".concat(authToken))
                .build();

        return chain.proceed(processedRequest);
    }
}
