package net.alvanix.app.wg.android.ui.main;

/**
 * Empty interface that declares no methods for the main activity.
 */
public interface MainActivity_GeneratedInjector {
}
