/*
 * Adds nothing to the base tunnel list view model and gives the TV screen its own concrete type.
 */
package net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list;

import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListViewModel;

public final class TvTunnelListViewModel extends BaseTunnelListViewModel {
}
