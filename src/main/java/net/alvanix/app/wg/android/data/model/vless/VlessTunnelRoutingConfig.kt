/*
 * Serializable routing settings holding a domain strategy string and a list of routing rules.
 */
package net.alvanix.app.wg.android.data.model.vless

import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelRoutingConfig(
    val domainStrategy: String,
    val rules: List<VlessTunnelRoutingRule>,
)
