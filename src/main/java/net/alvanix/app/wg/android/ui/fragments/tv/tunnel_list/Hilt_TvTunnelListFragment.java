/*
 * Lets the TV tunnel list fragment take part in Hilt injection. A component manager is created
 * lazily under a lock, and the host context is wrapped once so that lookups go through the
 * fragment's component. On the first attach the component is cast to the fragment's injector,
 * which fills its fields, and a flag stops any repeat. The wrapped context is what getContext and
 * the layout inflater expose.
 */
package net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;

import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListFragment;
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListViewModel;

public abstract class Hilt_TvTunnelListFragment<VM extends BaseTunnelListViewModel> extends BaseTunnelListFragment<VM> implements GeneratedComponentManager {
    /**
     * Created by the first initializeComponentContext call that runs while attached, then kept for
     * the fragment's lifetime.
     */
    public ContextWrapper componentContext;

    /**
     * Volatile because generatedComponent reads it without holding the lock.
     */
    public volatile FragmentComponentManager componentManager;

    public final Object componentManagerLock = new Object();

    /**
     * Taken from the host context when the wrapper is built; when true, getContext returns the
     * wrapper even after detach.
     */
    public boolean disableGetContextFix;

    /**
     * Guards against double injection, since both onAttach overloads may be called for one attach.
     */
    public boolean injected = false;

    @Override
    public final Object generatedComponent() {
        // Checked again inside the lock, so concurrent first calls still create only one manager.
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null)
                    this.componentManager = new FragmentComponentManager(this);
            }
        }
        return this.componentManager.generatedComponent();
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Hilt's factory handles view models it can build and delegates the rest to the fragment's
        // own default factory.
        return DefaultViewModelFactories.getFragmentFactory(Hilt_TvTunnelListFragment.this, super.getDefaultViewModelProviderFactory());
    }

    public final void initializeComponentContext() {
        // Wraps only once; a different host context passed later is not picked up.
        if (this.componentContext == null) {
            this.componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Context getContext() {
        // When detached and the flag is not disabled, returns null instead of the old wrapper.
        if (super.getContext() == null && !this.disableGetContextFix)
            return null;
        initializeComponentContext();
        return this.componentContext;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.componentContext;
        // A retained fragment that is re-attached to a different activity fails this check.
        Preconditions.checkState((contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity), "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeComponentContext();
        if (!this.injected) {
            // Marked first, so the other onAttach overload that follows for the same attach skips
            // injection.
            this.injected = true;
            TvTunnelListFragment_GeneratedInjector injector = (TvTunnelListFragment_GeneratedInjector) generatedComponent();
            TvTunnelListFragment fragment = (TvTunnelListFragment) this;
            // Calling getClass throws NullPointerException if the component is null, before the
            // inject call.
            injector.getClass();
            injector.injectTvTunnelListFragment(fragment);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        if (!this.injected) {
            this.injected = true;
            TvTunnelListFragment_GeneratedInjector injector = (TvTunnelListFragment_GeneratedInjector) generatedComponent();
            TvTunnelListFragment fragment = (TvTunnelListFragment) this;
            injector.getClass();
            injector.injectTvTunnelListFragment(fragment);
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle paramBundle) {
        LayoutInflater layoutInflater = super.onGetLayoutInflater(paramBundle);
        // Inflation goes through a wrapper of the inflater, so inflated views find the fragment's
        // component.
        return layoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(layoutInflater, this));
    }
}
