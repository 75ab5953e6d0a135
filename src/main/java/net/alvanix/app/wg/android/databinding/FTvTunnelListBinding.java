package net.alvanix.app.wg.android.databinding;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView$1;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

/**
 * TV variant: adds menu controls and a progress bar, and has no Telegram button.
 */
public final class FTvTunnelListBinding {
    public final AppCompatTextView appVersionName;
    public final AppCompatTextView connectivityHint;
    public final ViewFlipper flipper;
    public final AppCompatTextView menuAuthInfo;
    public final MaterialButton menuLogout;
    /**
     * Typed as CardView$1, so callers must pass exactly that type.
     */
    public final CardView$1 menuProtocolVersionToggle;
    public final MaterialButton menuUpdate;
    public final Button openSettingsBtn;
    public final ProgressBar progressBar;
    public final RecyclerView tunnelList;
    public final Button unreachableServerRestartBtn;

    /**
     * rootView comes first here, unlike the mobile bindings that take it alphabetically; the rest
     * stay alphabetical.
     */
    public FTvTunnelListBinding(ConstraintLayout rootView, AppCompatTextView appVersionName, AppCompatTextView connectivityHint, ViewFlipper flipper, AppCompatTextView menuAuthInfo, MaterialButton menuLogout, CardView$1 menuProtocolVersionToggle, MaterialButton menuUpdate, Button openSettingsBtn, ProgressBar progressBar, RecyclerView tunnelList, Button unreachableServerRestartBtn) {
        this.appVersionName = appVersionName;
        this.connectivityHint = connectivityHint;
        this.flipper = flipper;
        this.menuAuthInfo = menuAuthInfo;
        this.menuLogout = menuLogout;
        this.menuProtocolVersionToggle = menuProtocolVersionToggle;
        this.menuUpdate = menuUpdate;
        this.openSettingsBtn = openSettingsBtn;
        this.progressBar = progressBar;
        this.tunnelList = tunnelList;
        this.unreachableServerRestartBtn = unreachableServerRestartBtn;
    }
}
