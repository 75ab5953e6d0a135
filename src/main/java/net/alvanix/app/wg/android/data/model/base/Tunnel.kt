/*
 * Identifies a tunnel only by its TunnelId, so tunnels with equal ids are equal.
 */
package net.alvanix.app.wg.android.data.model.base

import net.alvanix.app.wg.android.data.model.common.TunnelId

data class Tunnel(
    val id: TunnelId
)
