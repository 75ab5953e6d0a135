package net.alvanix.app.wg.android.ui.fragments.mobile.authentication;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider$Factory;

import com.orhanobut.logger.Utils;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager$FragmentContextWrapper;
import dagger.hilt.internal.GeneratedComponentManager;

import net.alvanix.app.wg.android.ui.fragments.base.authentication.BaseAuthenticationFragment;
import net.alvanix.app.wg.android.ui.fragments.base.authentication.BaseAuthenticationViewModel;

import org.slf4j.helpers.Util;

/**
 * Owns the Hilt component and context wrapper; onAttach casts this to
 * MobileAuthenticationFragment, so only that subclass may extend it.
 */
public abstract class Hilt_MobileAuthenticationFragment<VM extends BaseAuthenticationViewModel>
        extends BaseAuthenticationFragment<VM>
        implements GeneratedComponentManager {

    public volatile FragmentComponentManager componentManager;
    public final Object componentManagerLock = new Object();
    public ViewComponentManager$FragmentContextWrapper componentContext;
    public boolean disableGetContextFix;
    public boolean injected = false;

    @Override
    public final Object generatedComponent() {
        // Double-checked locking: the volatile field plus the lock ensure one
        // FragmentComponentManager even under concurrent calls.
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
        // With no base context, return null unless the fix is disabled; then the cached wrapper is
        // returned even after detach.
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
        // Built once; later calls reuse the first wrapper, and the flag is read from the same base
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
        // Shared by both onAttach overloads so injection setup runs at most once per instance.
        if (!injected) {
            injected = true;
            MobileAuthenticationFragment_GeneratedInjector injector = (MobileAuthenticationFragment_GeneratedInjector) generatedComponent();
            MobileAuthenticationFragment fragment = (MobileAuthenticationFragment) this;
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        // Clones the inflater so views inflated here get a context wrapper tied to this fragment.
        return inflater.cloneInContext(new ViewComponentManager$FragmentContextWrapper(inflater, this));
    }

    @Override
    public final void onAttach(Activity activity) {
        // Sets mCalled directly instead of calling super, which satisfies the framework's
        // super-call check.
        mCalled = true;
        ViewComponentManager$FragmentContextWrapper wrapper = componentContext;
        // Fails if reattached to a different activity, since the cached wrapper stays bound to the
        // first one.
        Utils.checkState(
                wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
                "onAttach called multiple times with different Context! " + "Hilt Fragments should not be retained."
        );
        initializeComponentContext();
        if (!injected) {
            injected = true;
            MobileAuthenticationFragment_GeneratedInjector injector = (MobileAuthenticationFragment_GeneratedInjector) generatedComponent();
            MobileAuthenticationFragment fragment = (MobileAuthenticationFragment) this;
        }
    }
}
