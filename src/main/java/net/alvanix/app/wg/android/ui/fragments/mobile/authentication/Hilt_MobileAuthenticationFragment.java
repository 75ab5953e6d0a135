/*
 * Adds Hilt dependency injection to an authentication fragment built on
 * BaseAuthenticationFragment. On attach it wraps the host context once, then injects the concrete
 * MobileAuthenticationFragment a single time through a fragment component that is created lazily
 * on first request. getContext, the layout inflater and the default ViewModel factory all go
 * through that component, so views and ViewModels can reach its bindings. The concrete subclass
 * must be MobileAuthenticationFragment, because the injection step casts this to it.
 */
package net.alvanix.app.wg.android.ui.fragments.mobile.authentication;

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

public abstract class Hilt_MobileAuthenticationFragment<VM extends BaseAuthenticationViewModel>
        extends BaseAuthenticationFragment<VM>
        implements GeneratedComponentManager {

    /**
     * Volatile, so the double-checked creation in generatedComponent hands other threads a fully
     * built manager.
     */
    public volatile FragmentComponentManager componentManager;
    public final Object componentManagerLock = new Object();
    public ContextWrapper componentContext;
    public boolean disableGetContextFix;
    public boolean injected = false;

    @Override
    public final Object generatedComponent() {
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    @Override
    public final Context getContext() {
        // Without a host context this returns null, as for a detached fragment. If the fix is
        // disabled, it returns the wrapper kept from the first initialization instead.
        if (super.getContext() == null && !disableGetContextFix) {
            return null;
        }
        initializeComponentContext();
        return componentContext;
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    public final void initializeComponentContext() {
        // Runs once only, so later calls keep the first wrapper and flag even if the host context
        // changes.
        if (componentContext == null) {
            componentContext = FragmentComponentManager.createContextWrapper(
                    super.getContext(), this
            );
            disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        // In AndroidX, super.onAttach(context) also calls onAttach(Activity) when the host is an
        // activity, so this flag limits injection to one call per instance.
        if (!injected) {
            injected = true;
            MobileAuthenticationFragment_GeneratedInjector injector = (MobileAuthenticationFragment_GeneratedInjector) generatedComponent();
            MobileAuthenticationFragment fragment = (MobileAuthenticationFragment) this;
            injector.injectMobileAuthenticationFragment(fragment);
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        // Cloning the inflater with the wrapped context gives views inflated for this fragment
        // access to the fragment's component.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper wrapper = componentContext;
        // If an earlier wrapper belongs to a different activity, this check fails with
        // IllegalStateException, which stops one instance from being reused across activities.
        Preconditions.checkState(
                wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
                "onAttach called multiple times with different Context! " + "Hilt Fragments should not be retained."
        );
        initializeComponentContext();
        if (!injected) {
            injected = true;
            MobileAuthenticationFragment_GeneratedInjector injector = (MobileAuthenticationFragment_GeneratedInjector) generatedComponent();
            MobileAuthenticationFragment fragment = (MobileAuthenticationFragment) this;
            injector.injectMobileAuthenticationFragment(fragment);
        }
    }
}
