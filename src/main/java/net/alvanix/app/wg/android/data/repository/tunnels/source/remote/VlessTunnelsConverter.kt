/*
 * Turns a list of VLESS tunnel DTOs into tunnel and config pairs, one per DTO in the same order,
 * building each config from its DTO on the data source's default dispatcher.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.remote

import kotlinx.coroutines.withContext
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.model.dto.VlessTunnelDto

class VlessTunnelsConverter(
    private val dataSource: TunnelsRemoteDataSource,
) {

    suspend operator fun invoke(response: List<VlessTunnelDto>): List<Pair<Tunnel, TunnelConfigs>> = dataSource.run {
        withContext(appDispatchers.default) {
            response.map {
                // The id text is flag, a space, then name; unlike the AWG path, wifiConfig is null
                // only when the DTO's wifiConfig is null, with no empty check.
                Pair(
                    Tunnel(
                        id = TunnelId(
                            value = "${it.flag} ${it.name}",
                            protocol = Protocol.Vless
                        )
                    ),
                    TunnelConfigs(
                        mainConfig = it.mainConfig.build(),
                        wifiConfig = it.wifiConfig?.build()
                    )
                )
            }
        }
    }
}
