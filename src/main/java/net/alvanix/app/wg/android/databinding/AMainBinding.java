/*
 * Inflates the main layout and exposes its root navigation container.
 */
package net.alvanix.app.wg.android.databinding;

import android.view.LayoutInflater;

import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import net.alvanix.app.wg.android.R;

/**
 * The main activity's layout: the navigation host is its root.
 */
public final class AMainBinding implements ViewBinding {
    public final FragmentContainerView navHostFragment;

    public AMainBinding(FragmentContainerView navHostFragment) {
        this.navHostFragment = navHostFragment;
    }

    @Override
    public FragmentContainerView getRoot() {
        return navHostFragment;
    }

    public static AMainBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToRoot false leaves the view detached for the caller to place.
        // A layout whose root is not a FragmentContainerView fails the cast.
        return new AMainBinding((FragmentContainerView) inflater.inflate(R.layout.a_main, null, false));
    }
}
