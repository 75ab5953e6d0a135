/*
 * Serializable stream settings that pair network and security strings with one required reality
 * settings object.
 */
package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelOutboundsStreamSettings(
    val network: String,
    val security: String,
    val realitySettings: VlessTunnelOutboundsStreamRealitySettings,

)
