/*
 * Ties the app to its dependency-injection component. The component manager holds a supplier that
 * builds the singleton component with the application as its context module, and injection casts
 * that component to the app's injector.
 */
package net.alvanix.app.wg.android.core;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * Base for the application. It builds the app's singleton component on first use and injects the
 * application's fields before the subclass's onCreate body runs.
 */
public abstract class Hilt_AlvaNixApp extends Application implements GeneratedComponentManagerHolder {
    public boolean injected = false;

    public final ApplicationComponentManager componentManager = new ApplicationComponentManager(
            () -> new DaggerAlvaNixApp_HiltComponents_SingletonC.SingletonCImpl(new ApplicationContextModule(Hilt_AlvaNixApp.this)));

    @Override
    public final ApplicationComponentManager componentManager() {
        return this.componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        // Injection comes before super.onCreate, so injected fields are already set when any
        // startup code after it reads them.
        hiltInternalInject();
        super.onCreate();
    }

    public void hiltInternalInject() {
        // The flag turns a second call into a no-op, so fields are injected once even if the
        // subclass calls this itself.
        if (!this.injected) {
            this.injected = true;
            ((AlvaNixApp_GeneratedInjector) generatedComponent()).injectAlvaNixApp((AlvaNixApp) this);
        }
    }
}
