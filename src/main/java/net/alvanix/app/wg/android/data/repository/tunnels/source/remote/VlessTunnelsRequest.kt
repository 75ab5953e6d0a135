/*
 * Wraps one VLESS tunnels fetch: invoking it passes the stored token to the data source's
 * ApiService and returns the Retrofit response unchanged.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.remote

import net.alvanix.app.wg.android.model.dto.VlessTunnelDto
import retrofit2.Response

class VlessTunnelsRequest(
    private val dataSource: TunnelsRemoteDataSource,
    private val token: String
) {

    suspend operator fun invoke(
    ): Response<List<VlessTunnelDto>> {
        return dataSource.run { apiService.getVlessTunnels(token) }
    }

}
