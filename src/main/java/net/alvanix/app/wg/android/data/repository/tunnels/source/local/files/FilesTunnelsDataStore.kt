/*
 * Maps each protocol to a storage folder and a metadata file, and defines the serializable shapes
 * for tunnel metadata and tunnel config text. TunnelConfigsDto holds configs as plain strings:
 * fromTunnelConfigs turns TunnelConfigs into text through the serializer, and build parses that
 * text back through the parser. The code shown here does not read or write any files.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import android.content.Context
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.json.JsonMapper
import net.alvanix.app.wg.android.utils.parser.TunnelConfigParser
import net.alvanix.app.wg.android.utils.parser.TunnelConfigSerializer
import java.io.File

class FilesTunnelsDataStore(
    internal val appDispatchers: AppDispatchers,
    internal val jsonMapper: JsonMapper,
    internal val configParser: TunnelConfigParser,
    internal val configSerializer: TunnelConfigSerializer,
    private val appContext: Context,
) {

    companion object {
        @JvmStatic
        fun dataFile(protocol: Protocol, folder: File) = File(folder, "${protocol.id}.metadata")
    }

    // Awg tunnels live directly in the files dir, other protocols in a subfolder named after the protocol.
    fun folder(protocol: Protocol): File =
        if (protocol == Protocol.Awg) appContext.filesDir else File(appContext.filesDir, protocol.id)

    @Serializable
    class TunnelsDataDto {
        // Version and timestamp default to -1 when the JSON lacks them.
        var version: Int = -1

        @SerialName("save_ts")
        var timestamp: Long = -1

        // Defaults to false when the field is missing.
        @SerialName("complete")
        var isComplete: Boolean = false
        var tunnels: List<TunnelDto> = emptyList()
    }

    @Serializable
    data class TunnelDto(
        val id: String = "",
    )

    @Serializable
    data class TunnelConfigsDto(
        @SerialName("main_config")
        val mainConfig: String = "",
        @SerialName("wifi_config")
        val wifiConfig: String = "",
    ) {

        /**
         * Returns null only when the main config fails to parse; a wifi config that fails to parse
         * becomes null without rejecting the tunnel.
         */
        suspend fun build(id: TunnelId, parser: TunnelConfigParser): TunnelConfigs? {
            val main = parser.parseConfig(id, mainConfig) ?: return null

            return TunnelConfigs(
                mainConfig = main,
                wifiConfig = parser.parseConfig(id, wifiConfig),
            )
        }

        companion object {
            suspend fun fromTunnelConfigs(
                tunnelConfigs: TunnelConfigs,
                serializer: TunnelConfigSerializer,
            ): TunnelConfigsDto {
                val mainConfig = serializer.serialize(tunnelConfigs.mainConfig)
                // A missing wifi config is stored as an empty string, so build later passes that
                // empty string to the parser.
                val wifiConfig = tunnelConfigs.wifiConfig?.let { serializer.serialize(it) }
                return TunnelConfigsDto(
                    mainConfig = mainConfig,
                    wifiConfig = wifiConfig.orEmpty(),
                )
            }
        }
    }
}
