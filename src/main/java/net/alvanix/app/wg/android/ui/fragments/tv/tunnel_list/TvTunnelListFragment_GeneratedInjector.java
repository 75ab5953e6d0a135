/*
 * Component interface whose one method sets the TV tunnel list fragment's @Inject fields.
 */
package net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list;

public interface TvTunnelListFragment_GeneratedInjector {
    void injectTvTunnelListFragment(TvTunnelListFragment tvTunnelListFragment);
}
