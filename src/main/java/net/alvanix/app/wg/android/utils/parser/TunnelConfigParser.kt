package net.alvanix.app.wg.android.utils.parser

import java.io.IOException

import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable

import net.alvanix.app.wg.android.data.model.awg.AwgConfig
import net.alvanix.app.wg.android.data.model.base.TunnelConfig
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelConfig
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.json.JsonMapper

class TunnelConfigParser(
    val jsonMapper: JsonMapper,
    val appDispatchers: AppDispatchers,
) {
    /**
     * Parsing runs on the default dispatcher, so callers may invoke this from the main thread. An
     * empty text (a tunnel stored without a wifi config) gives null.
     */
    suspend fun parseConfig(id: TunnelId, config: String): TunnelConfig? = withContext(appDispatchers.default) {
        if (config.isEmpty()) return@withContext null
        return@withContext when (id.protocol) {
            Protocol.Awg -> AwgConfig.parse(config)
            // A null result from readValueSafe becomes an IOException that carries the tunnel id.
            Protocol.Vless -> jsonMapper.readValueSafe(config, VlessTunnelConfig.serializer().nullable) { null }
                ?: throw IOException("Failed to read vless config: $id")
        }
    }
}
