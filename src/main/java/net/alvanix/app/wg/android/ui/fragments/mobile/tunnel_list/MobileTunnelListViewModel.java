/*
 * Mobile tunnel list ViewModel that adds nothing to BaseTunnelListViewModel.
 */
package net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list;

import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListViewModel;

public final class MobileTunnelListViewModel extends BaseTunnelListViewModel {
}
