package net.alvanix.app.wg.android.data.repository.tunnels.source.remote

import net.alvanix.app.wg.android.api.core.ApiService
import net.alvanix.app.wg.android.api.core.HttpCode
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import retrofit2.Response

/**
 * Holds the API service and dispatchers that the request and converter classes reach through run.
 */
class TunnelsRemoteDataSource(
    val apiService: ApiService,
    val appDispatchers: AppDispatchers
) {

    // Maps an HTTP response to its HttpCode
    val httpCodeMapper: (Response<String>) -> HttpCode = {
        HttpCode.getEnumValueByNumber(code = it.code())
    }
}
