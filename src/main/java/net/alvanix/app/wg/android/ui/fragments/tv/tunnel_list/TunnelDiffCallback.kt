package net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list

import androidx.recyclerview.widget.DiffUtil
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListFragment.TunnelData
import net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list.MobileTunnelListFragment.MobileTunnelData

/**
 * Rows are the same tunnel by id; a change of only the active (or, on mobile, enabled) flag is
 * a partial rebind with the "is_active" / "is_enabled" payloads, anything else a full one.
 */
open class TunnelDiffCallback : DiffUtil.ItemCallback<TunnelData>() {
    override fun areItemsTheSame(oldItem: TunnelData, newItem: TunnelData) = oldItem.tunnel.id == newItem.tunnel.id

    override fun areContentsTheSame(oldItem: TunnelData, newItem: TunnelData) = oldItem == newItem

    override fun getChangePayload(oldItem: TunnelData, newItem: TunnelData): Set<Any>? {
        if (oldItem.tunnel != newItem.tunnel) return null
        val payload = mutableSetOf<Any>()
        if (oldItem.isActive != newItem.isActive) payload += "is_active"
        if ((oldItem as? MobileTunnelData)?.isEnabled != (newItem as? MobileTunnelData)?.isEnabled) payload += "is_enabled"
        return payload.takeIf(MutableSet<Any>::isNotEmpty)
    }
}
