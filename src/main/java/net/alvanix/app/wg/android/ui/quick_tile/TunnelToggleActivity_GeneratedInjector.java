package net.alvanix.app.wg.android.ui.quick_tile;

/**
 * Sets the tunnel toggle activity's @Inject fields.
 */
public interface TunnelToggleActivity_GeneratedInjector {
    void injectTunnelToggleActivity(TunnelToggleActivity tunnelToggleActivity);
}
