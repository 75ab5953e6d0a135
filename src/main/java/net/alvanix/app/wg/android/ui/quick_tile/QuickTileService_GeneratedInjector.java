package net.alvanix.app.wg.android.ui.quick_tile;

/**
 * Sets the quick tile service's @Inject fields.
 */
public interface QuickTileService_GeneratedInjector {
    void injectQuickTileService(QuickTileService quickTileService);
}
