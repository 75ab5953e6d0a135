/*
 * Turns an AWG tunnels response into tunnel and config pairs, one per response entry in the same
 * order, parsing each config text with AwgConfig on the data source's default dispatcher.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.remote

import kotlinx.coroutines.withContext
import net.alvanix.app.wg.android.data.model.awg.AwgConfig
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.model.dto.AwgTunnelsResponse

class AwgTunnelsConverter(
    private val dataSource: TunnelsRemoteDataSource,
) {

    suspend operator fun invoke(response: AwgTunnelsResponse): List<Pair<Tunnel, TunnelConfigs>> = dataSource.run {
        withContext(appDispatchers.default) {
            response.tunnels.map {
                // The id text is flag, a space, then name, so flag "F" and name "Riga" give "F
                // Riga"; a null or empty wifiConfig string yields a null wifiConfig instead of
                // being parsed.
                Pair(
                    Tunnel(
                        id = TunnelId(
                            value = "${it.flag} ${it.name}",
                            protocol = Protocol.Awg
                        )
                    ),
                    TunnelConfigs(
                        mainConfig = AwgConfig.parse(it.mainConfig),
                        wifiConfig = it.wifiConfig?.ifEmpty { null }?.let { AwgConfig.parse(it) }
                    )
                )
            }
        }
    }
}
