package net.alvanix.app.wg.android.data.model.common

import net.alvanix.app.wg.android.data.repository.tunnels.source.local.model.TunnelsData

/**
 * Holds a possibly null TunnelsData inside a non-null wrapper.
 */
data class NullableValue(
    val value: TunnelsData?
)
