/*
 * Typed view holder for the f_mobile_auth layout, whose root is a LinearLayout. inflate builds the
 * layout with the given inflater and looks up each child view by id through Bindings.require. It
 * then passes the results to the constructor, which only stores them, and getRoot hands back that
 * same root.
 */
package net.alvanix.app.wg.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.alvanix.app.wg.android.R;

public final class FMobileAuthBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final AppCompatTextView appVersionName;
    public final AppCompatTextView connectivityHint;
    public final FloatingActionButton copyPinBtn;
    public final ViewFlipper flipper;
    public final Button openSettingsBtn;
    public final Button openTelegramBtn;
    public final AppCompatTextView pinCode;
    public final Button unreachableServerRestartBtn;

    /**
     * Arguments are in alphabetical order by field name, with rootView in its sorted place. A new
     * view must therefore go in at the matching position both here and in inflate, because the
     * three Buttons and three text views are told apart only by position.
     */
    public FMobileAuthBinding(AppCompatTextView appVersionName, AppCompatTextView connectivityHint, FloatingActionButton copyPinBtn, ViewFlipper flipper, Button openSettingsBtn, Button openTelegramBtn, AppCompatTextView pinCode, LinearLayout rootView, Button unreachableServerRestartBtn) {
        this.rootView = rootView;
        this.appVersionName = appVersionName;
        this.connectivityHint = connectivityHint;
        this.copyPinBtn = copyPinBtn;
        this.flipper = flipper;
        this.openSettingsBtn = openSettingsBtn;
        this.openTelegramBtn = openTelegramBtn;
        this.pinCode = pinCode;
        this.unreachableServerRestartBtn = unreachableServerRestartBtn;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static FMobileAuthBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, LayoutInflater returns the parent itself rather than the
        // inflated view, so the id lookups and the LinearLayout cast below then act on the parent.
        View root = inflater.inflate(R.layout.f_mobile_auth, parent, attachToParent);
        return new FMobileAuthBinding(Bindings.require(root, R.id.app_version_name),
                Bindings.require(root, R.id.connectivity_hint),
                Bindings.require(root, R.id.copy_pin_btn),
                Bindings.require(root, R.id.flipper),
                Bindings.require(root, R.id.open_settings_btn),
                Bindings.require(root, R.id.open_telegram_btn),
                Bindings.require(root, R.id.pin_code),
                (LinearLayout) root,
                Bindings.require(root, R.id.unreachable_server_restart_btn));
    }
}
