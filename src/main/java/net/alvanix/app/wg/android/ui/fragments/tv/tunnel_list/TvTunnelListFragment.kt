/*
 * Shows the tunnel list on a TV layout as a three-column grid whose cells show each tunnel's name
 * and active state, and for the active tunnel its uptime and transfer totals. The fragment
 * inflates its layout and exposes the bound views to the base fragment through overridden
 * properties. While content is shown, it collects two flows: UI state drives the progress bar, and
 * backend statistics are folded into the adapter's data. Statistic changes reach the cells as a
 * "statistic" payload from the companion diff callback, and only that payload triggers a stats
 * redraw.
 */
package net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ViewFlipper

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.flow.onCompletion

import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.common.Statistic
import net.alvanix.app.wg.android.data.model.common.TransferStatistic
import net.alvanix.app.wg.android.databinding.FTvTunnelListBinding
import net.alvanix.app.wg.android.databinding.VTvTunnelListItemBinding
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListFragment
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListViewModel
import net.alvanix.app.wg.android.ui.utils.bytesToHumanReadableSize
import net.alvanix.app.wg.android.ui.utils.toTimeSpan_HHMMSS

@AndroidEntryPoint
class TvTunnelListFragment : Hilt_TvTunnelListFragment<TvTunnelListViewModel>() {

    override val viewModel: TvTunnelListViewModel by viewModels()
    /**
     * The adapter is built when the fragment is constructed, using the shared companion diff
     * callback, so it exists before any view does.
     */
    override val adapter: BaseTunnelListAdapter = TVTunnelListAdapter(tunnelDiffCallback, this)

    /**
     * The view getters below read this binding, so they work only after onCreateView has assigned
     * it.
     */
    lateinit var binding: FTvTunnelListBinding
    override val appVersionNameView: AppCompatTextView get() = binding.appVersionName
    override val connectivityHint: AppCompatTextView get() = binding.connectivityHint
    override val flipper: ViewFlipper get() = binding.flipper
    override val openSettingsBtn: Button get() = binding.openSettingsBtn
    override val restartBtn: Button get() = binding.unreachableServerRestartBtn
    override val tunnelList: RecyclerView get() = binding.tunnelList

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.f_tv_tunnel_list, container, false)
        binding = FTvTunnelListBinding.bind(root)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Menu items and the grid layout manager are set up first, and super.onViewCreated is
        // called only at the end of this method.
        refreshMenuItem = binding.menuUpdate.asMenuItem()
        logoutMenuItem = binding.menuLogout.asMenuItem()
        protocolVersionMenuItem = ProtocolVersionMenuItem(this)
        binding.tunnelList.layoutManager = GridLayoutManager(view.context, 3)

        repeatOnShowContent {
            // onCompletion hides the progress bar when collection stops, so it does not stay
            // visible if the flow ends while in the Loading state.
            viewModel.uiState.onCompletion { binding.progressBar.isVisible = false }.collect {
                binding.progressBar.isVisible = it == BaseTunnelListViewModel.UiState.Loading
            }
        }
        repeatOnShowContent {
            viewModel.tunnelsController.backendController.statistic.collect {
                // The update flag is read before mapping, but currentData is replaced either way.
                // Later emissions therefore still start from the newest statistic.
                val updateData = viewModel.uiState.value.shouldUpdateData()
                // Only the active tunnel carries the latest statistic
                adapter.currentData = adapter.currentData.map { data ->
                    data as TvTunnelData
                    // For example, with tunnels A, B and C and B active, only B's entry is rebuilt
                    // with the new statistic. A and C keep whatever statistic they already held.
                    if (adapter.activeTunnelId == data.tunnel.id)
                        TvTunnelData(data.tunnel, data.isActive, it)
                    else
                        data
                }
                if (updateData) {
                    adapter.updateData()
                }
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun setMenuAuthInfo(info: String) {
        binding.menuAuthInfo.text = info
    }

    class TVTunnelListAdapter(
        diffCallback: TunnelDiffCallback,
        fragment: BaseTunnelListFragment<*>
    ) :
        BaseTunnelListAdapter(diffCallback, fragment) {

        /**
         * New entries start with Statistic.Null until the statistic flow writes a real value into
         * the active tunnel.
         */
        override fun createTunnelData(tunnel: Tunnel, isActive: Boolean): TunnelData =
            TvTunnelData(tunnel, isActive, Statistic.Null)

        override fun createVH(parent: ViewGroup): TunnelViewHolder = TvTunnelViewHolder(parent)

        override fun onBindViewHolder(
            holder: TunnelViewHolder,
            data: TunnelData,
            payloads: Set<Any?>
        ) {
            holder as TvTunnelViewHolder
            data as TvTunnelData
            super.onBindViewHolder(holder, data, payloads)
            // The stats text is redrawn here only when the diff callback put "statistic" into the
            // payload set.
            if (payloads.contains("statistic"))
                holder.updateStatistic(data.statistic)
        }
    }

    class TvTunnelViewHolder(parent: ViewGroup) : TunnelViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.v_tv_tunnel_list_item, parent, false) as ViewGroup
    ) {
        private val binding = VTvTunnelListItemBinding.bind(itemView)
        private val tunnelNameView = binding.tunnelName

        override fun bind(data: TunnelData) {
            data as TvTunnelData
            val tunnelName = data.tunnel.id.name
            tunnelNameView.text = tunnelName
            updateIsActive(data.isActive)
            updateStatistic(data.statistic)
            // The click passes the inverse of the cell's current state, so a cell that is up asks
            // to go down and the reverse.
            binding.root.setOnClickListener { onClick(!binding.root.isUp, data) }
        }

        override fun updateIsActive(isUp: Boolean) {
            val view = binding.root
            view.isUp = isUp
            // refreshDrawableState is needed for the background drawables to pick up the new isUp
            // value.
            view.refreshDrawableState()
        }

        fun updateStatistic(statistic: Statistic) {
            // If the statistic is not time-verbose or has no uptime, timeString is empty rather
            // than null.
            val timeString = statistic.takeIf(Statistic::isTimeVerbose)?.upTime
                ?.toTimeSpan_HHMMSS().orEmpty()
            // When transfer stats are not verbose, the text falls back to timeString alone, which
            // may be empty.
            binding.tunnelStats.text = statistic.transferStatistic.takeIf(TransferStatistic::isVerbose)
                ?.let {
                    with(context) {
                        getString(
                            R.string.stats_time_rx_tx_double_line,
                            timeString,
                            getString(
                                R.string.stats_transfer_rx_double_line,
                                it.rxBytes.bytesToHumanReadableSize(this)
                            ),
                            getString(
                                R.string.stats_transfer_tx_double_line,
                                it.txBytes.bytesToHumanReadableSize(this)
                            )
                        )
                    }
                } ?: timeString
        }
    }

    data class TvTunnelData(
        override val tunnel: Tunnel,
        override val isActive: Boolean,
        val statistic: Statistic
    ) : TunnelData {
        /**
         * Copying with a new active flag keeps the current statistic, so toggling a tunnel does
         * not clear its stats.
         */
        override fun copy(isActive: Boolean): TvTunnelData =
            TvTunnelData(tunnel, isActive, statistic)

        /**
         * The hash uses the tunnel id rather than the whole tunnel object, combined with isActive
         * and statistic using the factor 31.
         */
        override fun hashCode(): Int =
            (tunnel.id.hashCode() * 31 + isActive.hashCode()) * 31 + statistic.hashCode()
    }

    companion object {
        val tunnelDiffCallback = object : TunnelDiffCallback() {
            override fun getChangePayload(oldItem: TunnelData, newItem: TunnelData): Set<Any>? {
                oldItem as TvTunnelData
                newItem as TvTunnelData
                val payload = mutableSetOf<Any>()
                // The base payload is merged in, and a null base result counts as no changes.
                payload.addAll(super.getChangePayload(oldItem, newItem) ?: emptySet())
                if (oldItem.statistic != newItem.statistic)
                    payload += "statistic"
                // Returns null when neither the base fields nor the statistic differ.
                return payload.takeIf(MutableSet<Any>::isNotEmpty)
            }
        }
    }
}
