package net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider$Factory;

import com.orhanobut.logger.Utils;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager$FragmentContextWrapper;
import dagger.hilt.internal.GeneratedComponentManager;

import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListFragment;
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListViewModel;

import org.slf4j.helpers.Util;

/**
 * Holds the Hilt component and context wrapper; onAttach casts this to MobileTunnelListFragment,
 * so that is the only valid subclass.
 */
public abstract class Hilt_MobileTunnelListFragment<VM extends BaseTunnelListViewModel>
        extends BaseTunnelListFragment<VM>
        implements GeneratedComponentManager {

    public volatile FragmentComponentManager componentManager;
    public final Object componentManagerLock = new Object();
    public ViewComponentManager$FragmentContextWrapper componentContext;
    public boolean disableGetContextFix;
    public boolean injected = false;

    @Override
    public final Object generatedComponent() {
        // Volatile field plus lock: concurrent first calls still create a single
        // FragmentComponentManager.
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
        // Returns null before attach unless the fix is disabled, in which case the cached wrapper
        // is returned.
        if (super.getContext() == null && !disableGetContextFix) {
            return null;
        }
        initializeComponentContext();
        return componentContext;
    }

    @Override
    public final ViewModelProvider$Factory getDefaultViewModelProviderFactory() {
        return Util.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    public final void initializeComponentContext() {
        // Created only on the first call; the disable flag is read once from that same base
        // context.
        if (componentContext == null) {
            componentContext = new ViewComponentManager$FragmentContextWrapper(
                    super.getContext(), this
            );
            disableGetContextFix = Utils.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        initializeComponentContext();
        // Guards against repeated setup when both onAttach overloads run for the same attach.
        if (!injected) {
            injected = true;
            MobileTunnelListFragment_GeneratedInjector injector = (MobileTunnelListFragment_GeneratedInjector) generatedComponent();
            MobileTunnelListFragment fragment = (MobileTunnelListFragment) this;
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        // The cloned inflater carries a wrapper bound to this fragment, so inflated views see it.
        return inflater.cloneInContext(new ViewComponentManager$FragmentContextWrapper(inflater, this));
    }

    @Override
    public final void onAttach(Activity activity) {
        // Marks the super-call check as met without invoking the parent onAttach(Activity).
        mCalled = true;
        ViewComponentManager$FragmentContextWrapper wrapper = componentContext;
        // A second attach must be to the same activity; retaining the fragment across activities
        // trips this check.
        Utils.checkState(
                wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
                "onAttach called multiple times with different Context! " + "Hilt Fragments should not be retained."
        );
        initializeComponentContext();
        if (!injected) {
            injected = true;
            MobileTunnelListFragment_GeneratedInjector injector = (MobileTunnelListFragment_GeneratedInjector) generatedComponent();
            MobileTunnelListFragment fragment = (MobileTunnelListFragment) this;
        }
    }
}
