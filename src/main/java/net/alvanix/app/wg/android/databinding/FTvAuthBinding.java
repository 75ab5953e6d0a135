/*
 * Holds typed references to the TV sign-in screen's views. bind finds each view under the root by
 * id and passes them to the constructor, and getRoot returns the root layout.
 */
package net.alvanix.app.wg.android.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import net.alvanix.app.wg.android.R;

/**
 * View references for the TV authentication layout: the mobile one's without the copy and
 * Telegram buttons, plus the no-connectivity icon.
 */
public final class FTvAuthBinding implements ViewBinding {
    /**
     * Private and reached through getRoot. The other views are public final fields set once in the
     * constructor.
     */
    private final LinearLayout rootView;
    public final AppCompatTextView appVersionName;
    public final AppCompatTextView connectivityHint;
    public final ViewFlipper flipper;
    public final AppCompatImageView noConnectivityIcon;
    public final Button openSettingsBtn;
    public final AppCompatTextView pinCode;
    public final Button unreachableServerRestartBtn;

    public FTvAuthBinding(LinearLayout rootView, AppCompatTextView appVersionName, AppCompatTextView connectivityHint, ViewFlipper flipper, AppCompatImageView noConnectivityIcon, Button openSettingsBtn, AppCompatTextView pinCode, Button unreachableServerRestartBtn) {
        this.rootView = rootView;
        this.appVersionName = appVersionName;
        this.connectivityHint = connectivityHint;
        this.flipper = flipper;
        this.noConnectivityIcon = noConnectivityIcon;
        this.openSettingsBtn = openSettingsBtn;
        this.pinCode = pinCode;
        this.unreachableServerRestartBtn = unreachableServerRestartBtn;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static FTvAuthBinding bind(View rootView) {
        // A root that is not a LinearLayout throws ClassCastException before any lookup. The ids
        // are then looked up in parameter order, so the first missing one throws
        // NullPointerException naming it, and each view found is cast to its parameter's type.
        return new FTvAuthBinding((LinearLayout) rootView,
                Bindings.require(rootView, R.id.app_version_name),
                Bindings.require(rootView, R.id.connectivity_hint),
                Bindings.require(rootView, R.id.flipper),
                Bindings.require(rootView, R.id.no_connectivity_icon),
                Bindings.require(rootView, R.id.open_settings_btn),
                Bindings.require(rootView, R.id.pin_code),
                Bindings.require(rootView, R.id.unreachable_server_restart_btn));
    }
}
