package net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list;

/**
 * Empty marker; the fragment casts its generated component to this type.
 */
public interface MobileTunnelListFragment_GeneratedInjector {
}
