package net.alvanix.app.wg.android.databinding;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * View references for the mobile authentication layout, all set once in the constructor.
 */
public final class FMobileAuthBinding {
    public final AppCompatTextView appVersionName;
    public final AppCompatTextView connectivityHint;
    public final FloatingActionButton copyPinBtn;
    /**
     * ViewFlipper shows one child at a time; this binding sets no initial child.
     */
    public final ViewFlipper flipper;
    public final Button openSettingsBtn;
    public final Button openTelegramBtn;
    public final AppCompatTextView pinCode;
    public final Button unreachableServerRestartBtn;

    /**
     * Arguments follow alphabetical view-id order, with rootView in its alphabetical slot; callers
     * must match it.
     */
    public FMobileAuthBinding(AppCompatTextView appVersionName, AppCompatTextView connectivityHint, FloatingActionButton copyPinBtn, ViewFlipper flipper, Button openSettingsBtn, Button openTelegramBtn, AppCompatTextView pinCode, LinearLayout rootView, Button unreachableServerRestartBtn) {
        this.appVersionName = appVersionName;
        this.connectivityHint = connectivityHint;
        this.copyPinBtn = copyPinBtn;
        this.flipper = flipper;
        this.openSettingsBtn = openSettingsBtn;
        this.openTelegramBtn = openTelegramBtn;
        this.pinCode = pinCode;
        this.unreachableServerRestartBtn = unreachableServerRestartBtn;
    }
}
