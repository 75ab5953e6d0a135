package net.alvanix.app.wg.android.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import net.alvanix.app.wg.android.R;
import net.alvanix.app.wg.android.ui.widget.TvCardView;

/**
 * View references for one TV tunnel card; the card itself is the root.
 */
public final class VTvTunnelListItemBinding implements ViewBinding {
    private final TvCardView rootView;
    public final AppCompatTextView tunnelName;
    public final AppCompatTextView tunnelStats;

    public VTvTunnelListItemBinding(TvCardView rootView, AppCompatTextView tunnelName, AppCompatTextView tunnelStats) {
        this.rootView = rootView;
        this.tunnelName = tunnelName;
        this.tunnelStats = tunnelStats;
    }

    @Override
    public TvCardView getRoot() {
        return rootView;
    }

    public static VTvTunnelListItemBinding bind(View rootView) {
        return new VTvTunnelListItemBinding((TvCardView) rootView,
                Bindings.require(rootView, R.id.tunnel_name),
                Bindings.require(rootView, R.id.tunnel_stats));
    }
}
