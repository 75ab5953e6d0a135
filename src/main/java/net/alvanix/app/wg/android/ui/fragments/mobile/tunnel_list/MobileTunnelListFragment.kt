/*
 * Shows the tunnel list on mobile. The layout is inflated by hand, each required child view is
 * checked, and the result is stored in the binding that the base fragment's view getters read.
 * onViewCreated inflates the toolbar menu and wraps its items as the base class's regular and
 * checked items. It then sends the Telegram button and pull-to-refresh to the view model's event
 * channel and keeps the adapter's settingTunnelId in step with the view model before calling the
 * base class. The adapter disables the row of the tunnel being set, and each row's view holder
 * drives its toggle switch.
 */
package net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ViewFlipper

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBindings

import dagger.hilt.android.AndroidEntryPoint

import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.databinding.FMobileTunnelListBinding
import net.alvanix.app.wg.android.databinding.VMobileTunnelListItemBinding
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListFragment
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListViewModel
import net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list.TunnelDiffCallback
import net.alvanix.app.wg.android.ui.utils.setRefreshingWithoutSwipeGesture

import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.ui.widget.ToggleSwitch

@AndroidEntryPoint
class MobileTunnelListFragment : Hilt_MobileTunnelListFragment<MobileTunnelListViewModel>() {

    companion object {
        /**
         * Kept in the companion, so every fragment instance and its adapter share one diff
         * callback object.
         */
        val tunnelDiffCallback = TunnelDiffCallback()
    }

    /**
     * Assigned in onCreateView, and every view getter below reads it, so none of them may run
     * before the view is created.
     */
    lateinit var binding: FMobileTunnelListBinding
    override val viewModel: MobileTunnelListViewModel by viewModels()
    /**
     * Built when the fragment is constructed; its settingTunnelId is filled in later from
     * onViewCreated.
     */
    override val adapter = MobileTunnelListAdapter(tunnelDiffCallback, this)

    override val appVersionNameView: AppCompatTextView
        get() = binding.appVersionName

    override val connectivityHint: AppCompatTextView
        get() = binding.connectivityHint

    override val flipper: ViewFlipper
        get() = binding.flipper

    override val openSettingsBtn: Button
        get() = binding.openSettingsBtn

    override val restartBtn: Button
        get() = binding.unreachableServerRestartBtn

    override val tunnelList: RecyclerView
        get() = binding.tunnelList

    /**
     * Row state for one tunnel. isEnabled is false while this tunnel is the one the view model is
     * setting, which disables its toggle.
     */
    data class MobileTunnelData(
        override val tunnel: Tunnel,
        override val isActive: Boolean,
        val isEnabled: Boolean) : BaseTunnelListFragment.TunnelData {

        /**
         * Keeps tunnel and isEnabled and changes only the active flag, so updating isActive does
         * not lose the disabled state.
         */
        override fun copy(isActive: Boolean): MobileTunnelData {
            return MobileTunnelData(tunnel, isActive, isEnabled)
        }

        // Hashes by tunnel id only, while equality compares the whole tunnel
        override fun hashCode(): Int {
            var result = tunnel.id.hashCode()
            result = 31 * result + isActive.hashCode()
            result = 31 * result + isEnabled.hashCode()
            return result
        }
    }

    class MobileTunnelListAdapter(
        diffCallback: DiffUtil.ItemCallback<TunnelData>,
        fragment: BaseTunnelListFragment<*>) :
            BaseTunnelListFragment.BaseTunnelListAdapter(
                diffCallback,
                fragment) {

        /**
         * Id of the tunnel being set, or null when there is none. It is read only when new row
         * data is created, so rows that already exist keep their old isEnabled.
         */
        var settingTunnelId: TunnelId? = null

        override fun createTunnelData(tunnel: Tunnel, isActive: Boolean): MobileTunnelData {
            // For example, if settingTunnelId equals tunnel A's id, A gets isEnabled false and
            // every other tunnel gets true; if it is null, all rows are enabled.
            return MobileTunnelData(tunnel, isActive, settingTunnelId != tunnel.id)
        }

        override fun onBindViewHolder(
            holder: TunnelViewHolder,
            data: TunnelData,
            payloads: Set<Any?>) {
            // Relies on createVH and createTunnelData giving the mobile types; any other holder or
            // data type would throw ClassCastException here.
            holder as MobileTunnelViewHolder
            data as MobileTunnelData

            super.onBindViewHolder(holder, data, payloads)

            // After the base handling, an "is_enabled" payload also refreshes the toggle's enabled
            // state from the new data.
            if (payloads.contains("is_enabled")) {
                holder.binding.toggle.isEnabled = data.isEnabled
            }
        }

        override fun createVH(parent: ViewGroup): MobileTunnelViewHolder {
            return MobileTunnelViewHolder(parent)
        }
    }

    class MobileTunnelViewHolder private constructor(val binding: VMobileTunnelListItemBinding) :
        BaseTunnelListFragment.TunnelViewHolder(binding.root) {

        /**
         * The public constructor inflates the row layout against parent and passes the binding to
         * the private one.
         */
        constructor(parent: ViewGroup) : this(inflateBinding(parent))

        val tunnelNameView: AppCompatTextView = binding.tunnelName

        /**
         * Sets the name, checked state and enabled state, and replaces the toggle listener, so a
         * change reports this row's latest data to onClick.
         */
        override fun bind(data: TunnelData) {
            data as MobileTunnelData
            tunnelNameView.text = data.tunnel.id.name

            updateIsActive(data.isActive)

            binding.toggle.isEnabled = data.isEnabled
            binding.toggle.listener = ToggleSwitch.OnCheckedChangeListener {
                onClick(it, data)
            }
        }

        override fun updateIsActive(isActive: Boolean) {
            binding.toggle.setCheckedInternal(isActive)
        }

        private companion object {
            /**
             * Inflates with attachToRoot false, since the RecyclerView adds the row itself. A
             * missing required child fails at once with its resource name.
             */
            fun inflateBinding(parent: ViewGroup): VMobileTunnelListItemBinding {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.v_mobile_tunnel_list_item,
                    parent,
                    false)

                val toggle = ViewBindings.findChildViewById<ToggleSwitch>(view, R.id.toggle)
                    ?: throw NullPointerException(
                        "Missing required view with ID: " + view.resources.getResourceName(R.id.toggle))
                val tunnelName = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.tunnel_name)
                    ?: throw NullPointerException(
                        "Missing required view with ID: " + view.resources.getResourceName(R.id.tunnel_name))

                // The row layout's root must be a ConstraintLayout, or this cast throws.
                return VMobileTunnelListItemBinding(view as ConstraintLayout, toggle, tunnelName)
            }
        }
    }

    /**
     * Looks the menu item up by id on every access, so it works only after onViewCreated has
     * inflated the toolbar menu.
     */
    inner class MenuRegularItem(private val itemId: Int) : BaseTunnelListFragment.RegularItem {

        private val menuItem: android.view.MenuItem
            get() = binding.toolbar.menu.findItem(itemId)

        override fun setOnClickListener(function: () -> Unit) {
            menuItem.setOnMenuItemClickListener(MenuRegularItemClickListener(function))
        }

        override fun setVisible(visible: Boolean) {
            menuItem.isVisible = visible
        }
    }

    inner class MenuCheckedItem : BaseTunnelListFragment.CheckedItem {

        private val menuItem: android.view.MenuItem
            get() = binding.toolbar.menu.findItem(R.id.menu_toggle)

        override var isChecked: Boolean
            get() = menuItem.isChecked
            set(value) {
                menuItem.isChecked = value
            }

        override fun setOnCheckedChangeListener(function: (Boolean) -> Unit) {
            // The click does not change the checkmark itself; it passes the opposite of the
            // current state as the requested value. For example, a click while checked calls
            // function(false), and the mark changes only when isChecked is set.
            menuItem.setOnMenuItemClickListener {
                function(!it.isChecked)
                true
            }
        }

        override fun setVisible(visible: Boolean) {
            menuItem.isVisible = visible
        }

        override fun setEnabled(enabled: Boolean) {
            menuItem.isEnabled = enabled
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        // Not attached to container; the returned root is attached by the fragment machinery.
        val view = inflater.inflate(R.layout.f_mobile_tunnel_list, container, false)

        // Looks up a required child view and fails with its resource name when it is missing
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(view, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(id))

        val appVersionName = requireChild<AppCompatTextView>(R.id.app_version_name)
        // Views not kept in the binding are still looked up, so a layout missing any of them fails
        // here rather than later.
        requireChild<ConstraintLayout>(R.id.awaiting_connection_container)
        val connectivityHint = requireChild<AppCompatTextView>(R.id.connectivity_hint)
        requireChild<CoordinatorLayout>(R.id.content_container)
        requireChild<AppCompatTextView>(R.id.empty_list_hint)
        val flipper = requireChild<ViewFlipper>(R.id.flipper)
        requireChild<View>(R.id.initial_container)
        requireChild<ConstraintLayout>(R.id.invalid_subscription_container)
        requireChild<AppCompatTextView>(R.id.invalid_subscription_hint)
        requireChild<AppCompatImageView>(R.id.invalid_subscription_icon)
        requireChild<AppCompatImageView>(R.id.no_connectivity_icon)
        val openSettingsBtn = requireChild<Button>(R.id.open_settings_btn)
        val openTelegramBtn = requireChild<Button>(R.id.open_telegram_btn)
        val refreshLayout = requireChild<SwipeRefreshLayout>(R.id.refresh_layout)
        // The inflated root must be a LinearLayout, or this cast throws.
        val rootView = view as LinearLayout
        val toolbar = requireChild<Toolbar>(R.id.toolbar)
        val tunnelList = requireChild<RecyclerView>(R.id.tunnel_list)
        requireChild<ConstraintLayout>(R.id.unreachable_server_container)
        requireChild<AppCompatImageView>(R.id.unreachable_server_icon)
        val unreachableServerRestartBtn = requireChild<Button>(R.id.unreachable_server_restart_btn)

        binding = FMobileTunnelListBinding(
            appVersionName,
            connectivityHint,
            flipper,
            openSettingsBtn,
            openTelegramBtn,
            refreshLayout,
            rootView,
            toolbar,
            tunnelList,
            unreachableServerRestartBtn)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must come before the wrappers below are used, since they find their items by id in this
        // menu.
        binding.toolbar.inflateMenu(R.menu.menu_mobile_tunnel_list)

        // All setup in this method comes before super.onViewCreated, so the menu wrappers, layout
        // manager and listeners already exist when the base class runs.
        refreshMenuItem = MenuRegularItem(R.id.menu_refresh)
        logoutMenuItem = MenuRegularItem(R.id.menu_logout)
        protocolVersionMenuItem = MenuCheckedItem()

        binding.openTelegramBtn.setOnClickListener {
            // trySend does not suspend; if the channel cannot take the event, it is dropped and
            // the result is ignored.
            viewModel.eventsChannel.trySend(BaseTunnelListViewModel.Event.OpenTelegram)
        }

        binding.tunnelList.layoutManager = LinearLayoutManager(view.context)

        binding.refreshLayout.setOnRefreshListener {
            viewModel.eventsChannel.trySend(BaseTunnelListViewModel.Event.OnSwipeRefresh)
        }

        repeatOnShowContent {
            // Each emitted id, including null, replaces the adapter's value while content is
            // shown.
            viewModel.settingTunnelId.collect {
                adapter.settingTunnelId = it
            }
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun setMenuAuthInfo(info: String) {
        binding.toolbar.subtitle = info
    }

    override fun onUiStateChanged(state: BaseTunnelListViewModel.UiState) {
        super.onUiStateChanged(state)

        // The refresh spinner shows exactly while the state is Loading, whether or not a swipe
        // started the load.
        binding.refreshLayout.setRefreshingWithoutSwipeGesture(
            state == BaseTunnelListViewModel.UiState.Loading)
    }
}
