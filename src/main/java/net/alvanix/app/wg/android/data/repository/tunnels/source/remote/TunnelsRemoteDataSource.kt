/*
 * Fetches AWG and VLESS tunnel lists: each getter builds a request object from this source and the
 * token, runs it inside the inherited request wrapper, then maps the result through the matching
 * converter.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.remote

import net.alvanix.app.wg.android.api.core.ApiService
import net.alvanix.app.wg.android.api.core.HttpCode
import net.alvanix.app.wg.android.data.base.source.remote.BaseRemoteDataSource
import net.alvanix.app.wg.android.data.repository.authentication.source.remote.map
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import retrofit2.Response

class TunnelsRemoteDataSource(
    val apiService: ApiService,
    val appDispatchers: AppDispatchers
) : BaseRemoteDataSource() {

    /**
     * The request and converter objects read apiService and appDispatchers from this instance, so
     * both fields must stay visible to them.
     */
    suspend fun getAwgTunnels(token: String) =
        request { AwgTunnelsRequest(this, token)() }.map { AwgTunnelsConverter(this)(it) }

    suspend fun getVlessTunnels(token: String) =
        request { VlessTunnelsRequest(this, token)() }.map { VlessTunnelsConverter(this)(it) }

    // Maps an HTTP response to its HttpCode
    val httpCodeMapper: (Response<String>) -> HttpCode = {
        HttpCode.getEnumValueByNumber(code = it.code())
    }
}
