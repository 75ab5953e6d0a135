package net.alvanix.app.wg.android.databinding;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import net.alvanix.app.wg.android.ui.widget.ToggleSwitch;

/**
 * View references for one mobile tunnel row; the view holder looks them up itself.
 */
public final class VMobileTunnelListItemBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final ToggleSwitch toggle;
    public final AppCompatTextView tunnelName;

    public VMobileTunnelListItemBinding(ConstraintLayout rootView, ToggleSwitch toggle, AppCompatTextView tunnelName) {
        this.rootView = rootView;
        this.toggle = toggle;
        this.tunnelName = tunnelName;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
