package net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list;

/**
 * The fragment has no @Inject fields, so the component's inject method sets nothing.
 */
public interface MobileTunnelListFragment_GeneratedInjector {
    void injectMobileTunnelListFragment(MobileTunnelListFragment mobileTunnelListFragment);
}
