package net.alvanix.app.wg.android.core;

/**
 * Sets the application's @Inject fields.
 */
public interface AlvaNixApp_GeneratedInjector {
    void injectAlvaNixApp(AlvaNixApp alvaNixApp);
}
