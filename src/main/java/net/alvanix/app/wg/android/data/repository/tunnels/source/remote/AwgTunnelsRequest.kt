/*
 * Wraps one AWG tunnels fetch: invoking it passes the stored token to the data source's ApiService
 * and returns the Retrofit response unchanged.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.remote

import net.alvanix.app.wg.android.model.dto.AwgTunnelsResponse
import retrofit2.Response

class AwgTunnelsRequest(
    private val dataSource: TunnelsRemoteDataSource,
    private val token: String
) {

    suspend operator fun invoke(
    ): Response<AwgTunnelsResponse> {
        return dataSource.run { apiService.getAwgTunnels(token) }
    }

}
