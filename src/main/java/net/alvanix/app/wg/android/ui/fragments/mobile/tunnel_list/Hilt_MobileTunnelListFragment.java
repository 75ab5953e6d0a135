/*
 * Connects the mobile tunnel list fragment, a BaseTunnelListFragment, to Hilt's fragment
 * component. The component manager is created lazily under a lock, and the host context is wrapped
 * once in a component context. The first onAttach overload to reach the injected check then casts
 * this to MobileTunnelListFragment and injects it exactly once. The context wrapper also serves
 * getContext and the cloned layout inflater, and the default ViewModel factory is routed through
 * Hilt so ViewModels come from the component.
 */
package net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list;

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

public abstract class Hilt_MobileTunnelListFragment<VM extends BaseTunnelListViewModel>
        extends BaseTunnelListFragment<VM>
        implements GeneratedComponentManager {

    /**
     * Volatile together with componentManagerLock, so that the null check outside the lock in
     * generatedComponent never sees a manager that is only partly built.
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
        // Gives null while the fragment has no host context, unless the fix flag was set at
        // initialization; in that case the cached wrapper is returned.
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
        // The wrapper and the flag are fixed by the first call and are not refreshed when the
        // fragment attaches to a new context.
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
        // Both onAttach overloads can run during one attach, because AndroidX forwards
        // onAttach(Context) to onAttach(Activity), so this flag keeps injection to the first of
        // them.
        if (!injected) {
            injected = true;
            MobileTunnelListFragment_GeneratedInjector injector = (MobileTunnelListFragment_GeneratedInjector) generatedComponent();
            MobileTunnelListFragment fragment = (MobileTunnelListFragment) this;
            injector.injectMobileTunnelListFragment(fragment);
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        // Views inflated through this clone get a context that leads back to this fragment's
        // component.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper wrapper = componentContext;
        // Rejects a second attach to a different activity than the one captured in the existing
        // wrapper, so a single instance cannot be moved between activities.
        Preconditions.checkState(
                wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
                "onAttach called multiple times with different Context! " + "Hilt Fragments should not be retained."
        );
        initializeComponentContext();
        if (!injected) {
            injected = true;
            MobileTunnelListFragment_GeneratedInjector injector = (MobileTunnelListFragment_GeneratedInjector) generatedComponent();
            MobileTunnelListFragment fragment = (MobileTunnelListFragment) this;
            injector.injectMobileTunnelListFragment(fragment);
        }
    }
}
