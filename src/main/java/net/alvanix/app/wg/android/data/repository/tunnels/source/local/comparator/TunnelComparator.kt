/*
 * Sorts tunnels by name without regard to case, so "apple" sorts before "Banana".
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local.comparator

import net.alvanix.app.wg.android.data.model.base.Tunnel

/**
 * Orders tunnels by name, ignoring case; names start with their country flag, so this groups by country.
 */
class TunnelComparator : Comparator<Tunnel> {
    override fun compare(first: Tunnel, second: Tunnel) = first.id.name.compareTo(second.id.name, ignoreCase = true)
}
