/*
 * Typed view holder for a TV tunnel list screen whose root is a ConstraintLayout. Besides the
 * list, flipper and hint views, it holds auth info text, logout and update buttons, a protocol
 * version ToggleSwitch and a progress bar. bind takes a root that is already inflated, looks up
 * each child by id through Bindings.require and passes the views to the constructor; getRoot
 * returns that same root.
 */
package net.alvanix.app.wg.android.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

import net.alvanix.app.wg.android.R;
import net.alvanix.app.wg.android.ui.widget.ToggleSwitch;

public final class FTvTunnelListBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final AppCompatTextView appVersionName;
    public final AppCompatTextView connectivityHint;
    public final ViewFlipper flipper;
    public final AppCompatTextView menuAuthInfo;
    public final MaterialButton menuLogout;
    public final ToggleSwitch menuProtocolVersionToggle;
    public final MaterialButton menuUpdate;
    public final Button openSettingsBtn;
    public final ProgressBar progressBar;
    public final RecyclerView tunnelList;
    public final Button unreachableServerRestartBtn;

    /**
     * Here rootView comes first and the other views follow alphabetically, so adding a view means
     * inserting it at the matching position in bind as well.
     */
    public FTvTunnelListBinding(ConstraintLayout rootView, AppCompatTextView appVersionName, AppCompatTextView connectivityHint, ViewFlipper flipper, AppCompatTextView menuAuthInfo, MaterialButton menuLogout, ToggleSwitch menuProtocolVersionToggle, MaterialButton menuUpdate, Button openSettingsBtn, ProgressBar progressBar, RecyclerView tunnelList, Button unreachableServerRestartBtn) {
        this.rootView = rootView;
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

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Java evaluates arguments from left to right, so the ConstraintLayout cast runs first, and a
     * root of another type throws ClassCastException before any id lookup.
     */
    public static FTvTunnelListBinding bind(View rootView) {
        return new FTvTunnelListBinding((ConstraintLayout) rootView,
                Bindings.require(rootView, R.id.app_version_name),
                Bindings.require(rootView, R.id.connectivity_hint),
                Bindings.require(rootView, R.id.flipper),
                Bindings.require(rootView, R.id.menu_auth_info),
                Bindings.require(rootView, R.id.menu_logout),
                Bindings.require(rootView, R.id.menu_protocol_version_toggle),
                Bindings.require(rootView, R.id.menu_update),
                Bindings.require(rootView, R.id.open_settings_btn),
                Bindings.require(rootView, R.id.progress_bar),
                Bindings.require(rootView, R.id.tunnel_list),
                Bindings.require(rootView, R.id.unreachable_server_restart_btn));
    }
}
