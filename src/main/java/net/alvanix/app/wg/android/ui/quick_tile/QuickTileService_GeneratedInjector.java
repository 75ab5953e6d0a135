package net.alvanix.app.wg.android.ui.quick_tile;

/**
 * Empty interface that declares no methods for the quick tile service.
 */
public interface QuickTileService_GeneratedInjector {
}
