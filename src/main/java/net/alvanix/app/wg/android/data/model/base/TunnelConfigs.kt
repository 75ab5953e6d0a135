/*
 * Pairs a required main tunnel config with an optional, nullable Wi-Fi config.
 */
package net.alvanix.app.wg.android.data.model.base

data class TunnelConfigs(
    val mainConfig: TunnelConfig,
    val wifiConfig: TunnelConfig?
)
