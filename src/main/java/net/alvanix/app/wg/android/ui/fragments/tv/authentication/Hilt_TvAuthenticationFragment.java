/*
 * Lets the TV authentication fragment take part in Hilt injection. It lazily builds one component
 * manager per fragment and wraps the host context once so that lookups resolve through that
 * component. On the first attach it casts the component to the fragment's injector and fills the
 * fields, and a flag keeps later attaches from doing it again. getContext and onGetLayoutInflater
 * both hand out the wrapped context, so views and callers see the fragment's component.
 */
package net.alvanix.app.wg.android.ui.fragments.tv.authentication;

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

import net.alvanix.app.wg.android.ui.fragments.base.authentication.BaseAuthenticationFragment;
import net.alvanix.app.wg.android.ui.fragments.base.authentication.BaseAuthenticationViewModel;

public abstract class Hilt_TvAuthenticationFragment<VM extends BaseAuthenticationViewModel> extends BaseAuthenticationFragment<VM> implements GeneratedComponentManager {
    /**
     * Stays null until the first attach, or a getContext call made while attached, creates it;
     * after that it is never replaced.
     */
    public ContextWrapper componentContext;

    /**
     * Volatile so the unlocked null check in generatedComponent sees a manager that another thread
     * has fully built.
     */
    public volatile FragmentComponentManager componentManager;

    public final Object componentManagerLock = new Object();

    /**
     * Read from the host context's flag when the wrapper is made; when true, getContext keeps
     * returning the wrapper after detach.
     */
    public boolean disableGetContextFix;

    /**
     * Both onAttach overloads can run for one attach, so this flag limits injection to a single
     * time.
     */
    public boolean injected = false;

    @Override
    public final Object generatedComponent() {
        // Double-checked locking: the outer check skips the lock once the manager exists, and the
        // inner check stops two threads from each creating one.
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null) {
                    this.componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return this.componentManager.generatedComponent();
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the fragment's normal factory so Hilt view models can be built, with the super
        // factory as the fallback.
        return DefaultViewModelFactories.getFragmentFactory(Hilt_TvAuthenticationFragment.this, super.getDefaultViewModelProviderFactory());
    }

    public final void initializeComponentContext() {
        // Only the first call wraps the context, so a later host context does not replace the
        // stored wrapper.
        if (this.componentContext == null) {
            this.componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Context getContext() {
        // When detached, this returns null unless the flag is disabled, rather than handing back a
        // stale wrapper.
        if (super.getContext() == null && !this.disableGetContextFix)
            return null;
        initializeComponentContext();
        return this.componentContext;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.componentContext;
        // On a re-attach the existing wrapper must belong to this same activity; otherwise the
        // check fails with the given message.
        Preconditions.checkState((contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity), "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initializeComponentContext();
        if (!this.injected) {
            // Set before injecting, so the Context overload, which runs for the same attach, will
            // not inject again.
            this.injected = true;
            TvAuthenticationFragment_GeneratedInjector injector = (TvAuthenticationFragment_GeneratedInjector) generatedComponent();
            TvAuthenticationFragment fragment = (TvAuthenticationFragment) this;
            // Calling getClass throws NullPointerException if the component is null, before
            // injection starts.
            injector.getClass();
            injector.injectTvAuthenticationFragment(fragment);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        if (!this.injected) {
            this.injected = true;
            TvAuthenticationFragment_GeneratedInjector injector = (TvAuthenticationFragment_GeneratedInjector) generatedComponent();
            TvAuthenticationFragment fragment = (TvAuthenticationFragment) this;
            injector.getClass();
            injector.injectTvAuthenticationFragment(fragment);
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle paramBundle) {
        LayoutInflater layoutInflater = super.onGetLayoutInflater(paramBundle);
        // Clones the inflater onto a wrapper of itself, so views inflated for this fragment
        // resolve through the fragment's component.
        return layoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(layoutInflater, this));
    }
}
