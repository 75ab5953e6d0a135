package net.alvanix.app.wg.android.ui.quick_tile;

/**
 * Empty interface that declares no methods for the tunnel toggle activity.
 */
public interface TunnelToggleActivity_GeneratedInjector {
}
