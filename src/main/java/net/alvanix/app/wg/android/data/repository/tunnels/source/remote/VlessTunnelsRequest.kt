package net.alvanix.app.wg.android.data.repository.tunnels.source.remote

import net.alvanix.app.wg.android.model.dto.VlessTunnelDto

class VlessTunnelsRequest(
    private val dataSource: TunnelsRemoteDataSource,
    private val token: String
) {

    suspend operator fun invoke(
    ): List<VlessTunnelDto> {
        // No dispatcher switch is made here, unlike in the converters.
        return dataSource.run { apiService.getVlessTunnels(token) }
    }

}
