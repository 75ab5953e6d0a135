package net.alvanix.app.wg.android.ui.quick_tile;

import android.service.quicksettings.TileService;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * Base for the quick settings tile service. It creates its component lazily, once per instance,
 * and injects the service's fields in onCreate before the subclass's onCreate body runs.
 */
public abstract class Hilt_QuickTileService extends TileService implements GeneratedComponentManagerHolder {
    public volatile ServiceComponentManager componentManager;

    public final Object componentManagerLock = new Object();

    public boolean injected = false;

    @Override
    public void onCreate() {
        inject();
        super.onCreate();
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public final ServiceComponentManager componentManager() {
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null)
                    this.componentManager = new ServiceComponentManager(this);
            }
        }
        return this.componentManager;
    }

    public void inject() {
        if (!this.injected) {
            this.injected = true;
            ((QuickTileService_GeneratedInjector) generatedComponent()).injectQuickTileService((QuickTileService) this);
        }
    }
}
