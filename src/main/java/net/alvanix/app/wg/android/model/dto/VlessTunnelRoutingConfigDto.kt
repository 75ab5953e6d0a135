/*
 * Serializable routing config holding a domainStrategy string and a list of rules.
 */
package net.alvanix.app.wg.android.model.dto

import kotlinx.serialization.Serializable

@Serializable
data class VlessTunnelRoutingConfigDto(
    val domainStrategy: String,
    val rules: List<VlessTunnelRoutingRuleDto>
)
