package net.alvanix.app.wg.android.ui.main;

/**
 * Sets the main activity's @Inject fields.
 */
public interface MainActivity_GeneratedInjector {
    void injectMainActivity(MainActivity mainActivity);
}
