/*
 * Plain holder for the views of a mobile tunnel list screen, including a toolbar, a
 * SwipeRefreshLayout, the tunnel RecyclerView and a ViewFlipper. It does not implement ViewBinding
 * and has no inflate or bind method, so callers build it from views they have already looked up.
 */
package net.alvanix.app.wg.android.databinding;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class FMobileTunnelListBinding {
    public final AppCompatTextView appVersionName;
    public final AppCompatTextView connectivityHint;
    public final ViewFlipper flipper;
    public final Button openSettingsBtn;
    public final Button openTelegramBtn;
    public final SwipeRefreshLayout refreshLayout;
    public final Toolbar toolbar;
    public final RecyclerView tunnelList;
    public final Button unreachableServerRestartBtn;

    /**
     * Parameters are in alphabetical order by name, so arguments of the same type, such as the
     * three Buttons or the two text views, are told apart only by their position.
     */
    public FMobileTunnelListBinding(AppCompatTextView appVersionName, AppCompatTextView connectivityHint, ViewFlipper flipper, Button openSettingsBtn, Button openTelegramBtn, SwipeRefreshLayout refreshLayout, LinearLayout rootView, Toolbar toolbar, RecyclerView tunnelList, Button unreachableServerRestartBtn) {
        this.appVersionName = appVersionName;
        this.connectivityHint = connectivityHint;
        this.flipper = flipper;
        this.openSettingsBtn = openSettingsBtn;
        this.openTelegramBtn = openTelegramBtn;
        this.refreshLayout = refreshLayout;
        this.toolbar = toolbar;
        this.tunnelList = tunnelList;
        this.unreachableServerRestartBtn = unreachableServerRestartBtn;
    }
}
