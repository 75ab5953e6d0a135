/*
 * Runs a VPN tunnel list screen. Subclasses supply the views, menu items, adapter and view
 * holders, and the view model supplies the state. In onViewCreated, flows are collected while
 * content is shown: the UI state picks the flipper page, hint text, menu visibility and list data,
 * and the backend's current tunnel id marks which row is active. A row tap goes through
 * TunnelViewHolder.onClick, which may first open the VPN consent screen and finish in the
 * permission launcher's callback. onHideContent cancels the tunnel load, closes the logout dialog
 * and hides the flipper and menu items.
 */
package net.alvanix.app.wg.android.ui.fragments.base.tunnel_list

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ViewFlipper

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.model.network.ConnectionStatus
import net.alvanix.app.wg.android.ui.fragments.base.UiEvent
import net.alvanix.app.wg.android.ui.fragments.base.authenticated.BaseAuthenticatedFragment
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListViewModel.ClearTunnelsUiEvent
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListViewModel.UiState

abstract class BaseTunnelListFragment<VM : BaseTunnelListViewModel> : BaseAuthenticatedFragment<VM>() {
	/**
	 * Only TunnelViewHolder.onClick sets this, and only an OK consent result clears it.
	 */
	private var pendingTunnelToStart: Tunnel? = null
	/**
	 * Registered in a property initializer, because the Activity Result API needs callers to
	 * register before the fragment is created.
	 */
	private val vpnPermissionLauncher =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
			// Only RESULT_OK starts the pending tunnel; a cancelled consent screen starts nothing.
			if (it != null && it.resultCode == Activity.RESULT_OK) {
				pendingTunnelToStart?.let { tunnel ->
					viewModel.setTunnelUp(tunnel)
					pendingTunnelToStart = null
				}
			}
		}

	abstract val flipper: ViewFlipper
	abstract val tunnelList: RecyclerView
	abstract val adapter: BaseTunnelListAdapter
	abstract val restartBtn: Button
	abstract val openSettingsBtn: Button
	abstract val connectivityHint: AppCompatTextView

	lateinit var refreshMenuItem: RegularItem
	lateinit var protocolVersionMenuItem: CheckedItem
	lateinit var logoutMenuItem: RegularItem
	private var _dialog: Dialog? = null

	abstract fun setMenuAuthInfo(authInfo: String)

	interface MenuItem {
		fun setVisible(visible: Boolean)
	}

	interface RegularItem : MenuItem {
		fun setOnClickListener(function: () -> Unit)
	}

	/** A switch: taps only report the wanted state; [isChecked] shows the stored one. */
	interface CheckedItem : MenuItem {
		var isChecked: Boolean
		fun setEnabled(enabled: Boolean)
		fun setOnCheckedChangeListener(function: (Boolean) -> Unit)
	}

	interface TunnelData {
		val tunnel: Tunnel
		val isActive: Boolean

		fun copy(isActive: Boolean): TunnelData
	}

	abstract class BaseTunnelListAdapter(
		callback: DiffUtil.ItemCallback<TunnelData>,
		val fragment: BaseTunnelListFragment<*>
	) : ListAdapter<TunnelData, TunnelViewHolder>(callback) {
		/**
		 * setTunnels compares each tunnel's id with this to mark at most the matching row as
		 * active.
		 */
		var activeTunnelId: TunnelId? = null

		/**
		 * Stable ids let RecyclerView keep rows matched to tunnels across submitted lists.
		 */
		init {
			@Suppress("LeakingThis")
			setHasStableIds(true)
		}

		// Latest tunnel data; it reaches the list only through updateData()
		var currentData: List<TunnelData> = emptyList()

		/**
		 * The item id comes from the tunnel id's hash, so a tunnel keeps the same item id whatever
		 * its position.
		 */
		final override fun getItemId(position: Int): Long =
			getItem(position).tunnel.id.hashCode().toLong()

		/**
		 * With submit false, currentData is rebuilt but the shown list stays the same until a
		 * later updateData call.
		 */
		fun setTunnels(tunnels: List<Tunnel>, submit: Boolean) {
			currentData = tunnels.map {
				createTunnelData(it, activeTunnelId == it.id)
			}
			if (submit) updateData()
		}

		fun updateData() {
			submitList(currentData)
		}

		abstract fun createTunnelData(tunnel: Tunnel, active: Boolean): TunnelData

		open fun onBindViewHolder(
			holder: TunnelViewHolder,
			data: TunnelData,
			payloads: Set<Any?>
		) {
			 // Only the "is_active" key is handled here; any other key does nothing unless a
			 // subclass overrides this.
			 if ("is_active" in payloads) holder.updateIsActive(data.isActive)
		}

		final override fun onBindViewHolder(holder: TunnelViewHolder, position: Int) {
			holder.bind(getItem(position))
		}

		final override fun onBindViewHolder(
			holder: TunnelViewHolder,
			position: Int,
			payloads: MutableList<Any>
		) {
			// Empty payloads mean a full rebind. Otherwise all Set payloads merge into one set,
			// e.g. setOf("is_active") and setOf("x") become {"is_active", "x"}; payloads that are
			// not Sets are dropped.
			if (payloads.isEmpty())
				onBindViewHolder(holder, position)
			else {
				onBindViewHolder(
					holder = holder,
					data = getItem(position),
					payloads = payloads
						.filterIsInstance<Set<*>>()
						.flatMap { it }
						.toSet()
				)
			}
		}

		/**
		 * Each new holder gets the fragment, so its onClick can reach the view model and the
		 * permission launcher.
		 */
		final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TunnelViewHolder =
			createVH(parent).apply {
				fragment = this@BaseTunnelListAdapter.fragment
			}

		abstract fun createVH(parent: ViewGroup): TunnelViewHolder
	}

	open fun onUiStateChanged(state: UiState) {
		// The indices must match the flipper's child order. Loading and Content share page 1, the
		// list page.
		flipper.displayedChild = when (state) {
			UiState.Error -> 0
			UiState.Loading, is UiState.Content -> 1
			UiState.Empty -> 2
			UiState.Unavailable -> 3
			is UiState.AwaitingConnection -> 4
			UiState.UpdateOverlayRequired -> 5
		}

		// Only AwaitingConnection has a status; every other state falls to the else branch and
		// clears the hint.
		connectivityHint.text = when ((state as? UiState.AwaitingConnection)?.status) {
			is ConnectionStatus.Connected ->
				getString(R.string.connectivity_hint_unreachable_server)
			is ConnectionStatus.Disconnected ->
				getString(R.string.connectivity_hint_no_connection)
			is ConnectionStatus.LimitedConnectivity ->
				getString(R.string.connectivity_hint_limited_connectivity)
			else -> ""
		}

		// The refresh and protocol items are hidden in Error, Unavailable and AwaitingConnection.
		refreshMenuItem.setVisible(state != UiState.Error &&
			state != UiState.Unavailable && state !is UiState.AwaitingConnection)
		protocolVersionMenuItem.setVisible(state != UiState.Error &&
			state != UiState.Unavailable && state !is UiState.AwaitingConnection)

		// Loading maps to null, so let is skipped and the previous rows stay. Every state other
		// than Content and Loading clears the list, and state.shouldUpdateData() decides whether
		// that shows at once.
		when (state) {
			is UiState.Content -> state.tunnels
			UiState.Loading -> null
			else -> emptyList()
		}?.let { adapter.setTunnels(it, state.shouldUpdateData()) }
	}

	/**
	 * Parent handling comes first. ClearTunnelsUiEvent empties the list and submits it at once,
	 * and the method returns true when the event is consumed.
	 */
	final override fun onUiEvent(event: UiEvent): Boolean {
		return if (super.onUiEvent(event)) true
		else if (event is ClearTunnelsUiEvent) { adapter.setTunnels(emptyList(), true); true }
		else false
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		repeatOnShowContent {
			viewModel.uiState.collect { onUiStateChanged(it) }
		}

		restartBtn.setOnClickListener {
			with(viewModel) {
				// GlobalScope lets the reset run on even if the view model's scope is cancelled. The
				// reload waits for it, so it does not meet the failed entry point again.
				GlobalScope.launch(Dispatchers.Main) {
					entryPointRepository.resetEntryPointIfNeeded().join()
					loadTunnels(false)
				}
			}
		}

		refreshMenuItem.setOnClickListener {
			viewModel.loadTunnels(true)
		}
		logoutMenuItem.setOnClickListener {
			MaterialAlertDialogBuilder(requireContext()).apply {
				setTitle(R.string.logout_d_confirmation_title)
				setMessage(R.string.logout_d_confirmation_message)
				// Both view model jobs are cancelled before logout is launched in the view model's
				// scope.
				setPositiveButton(R.string.common_yes) { _, _ ->
					with(viewModel) {
						setProtocolJob?.cancel()
						tunnelsJob?.cancel()
						viewModelScope.launch {
							logout()
						}
					}
				}
				setNegativeButton(R.string.common_no, null)
			}.create().apply {
				show()
				getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus()
				if (_dialog != this) {
					_dialog?.dismiss()
					show()
					_dialog = this
				}
			}
		}
		repeatOnShowContent {
			logoutMenuItem.setVisible(true)
		}

		val protocolSwitch = protocolVersionMenuItem
		// A checked switch means legacy, so isV2 is the negation of the tapped state.
		protocolSwitch.setOnCheckedChangeListener { useLegacy ->
			with(viewModel) {
				// Taps are ignored while a protocol change is still running.
				if (setProtocolJob?.isActive != true)
					setProtocolVersion(isV2 = !useLegacy)
			}
		}
		repeatOnShowContent {
			// Checked means the legacy (version 1) protocol.
			viewModel.tunnelsRepository.selectedProtocol.collect { protocolSwitch.isChecked = !it.isV2 }
		}
		repeatOnShowContent {
			// The switch stays disabled while a protocol change is in progress
			combine(
				viewModel.settingProtocolVersion,
				viewModel.uiState
			) { settingProtocol, state ->
				if (settingProtocol) false
				else state != UiState.Error && state !is UiState.AwaitingConnection
			}.collect { protocolSwitch.setEnabled(it) }
		}

		repeatOnShowContent {
			// Null auth data is skipped, so the menu keeps its last text.
			viewModel.authRepository.localDataSource
				.authData.filterNotNull().collect {
					// e.g. "Demo #42" or "Anna #42"
					setMenuAuthInfo("${if (it.isDemo) "Demo" else it.customer.firstName} #${it.subscriptionId}")
				}
		}

		openSettingsBtn.setOnClickListener {
			// The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to
			// start the settings screen from it.
			viewModel.appContext.startActivity(
				Intent(Settings.ACTION_SETTINGS)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			)
		}

		tunnelList.adapter = adapter

		repeatOnShowContent {
			viewModel.tunnelsController.backendController
				.currentTunnelId.collect {
					// shouldUpdateData is read from the state before the rows are remapped.
					val shouldUpdateData = viewModel.uiState.value.shouldUpdateData()
					adapter.activeTunnelId = it
					// Only rows whose flag changes are copied. E.g. if the active id moves from A
					// to B, A is copied with false, B with true, and other rows stay the same
					// objects.
					adapter.currentData = adapter.currentData.map { data ->
						if (adapter.activeTunnelId == data.tunnel.id)
							data.copy(isActive = true)
						else if (data.isActive)
							data.copy(isActive = false)
						else data
					}
					if (shouldUpdateData) adapter.updateData()
				}
		}
	}

	/**
	 * Each time content is shown, the tunnels are reloaded with false and then the flipper becomes
	 * visible.
	 */
	override suspend fun onShowContent() {
		super.onShowContent()
		viewModel.loadTunnels(false)
		flipper.visibility = View.VISIBLE
	}

	/**
	 * Hiding cancels the tunnel load, dismisses any logout dialog and hides the flipper and all
	 * three menu items. Later state emissions and the logout visibility block in onViewCreated
	 * turn the items on again.
	 */
	override suspend fun onHideContent() {
		super.onHideContent()
		viewModel.tunnelsJob?.cancel()
		if (_dialog != null) {
			_dialog?.dismiss()
			_dialog = null
		}
		flipper.visibility = View.GONE
		val items = arrayOf<MenuItem>(
			protocolVersionMenuItem,
			refreshMenuItem,
			logoutMenuItem
		)
		for (item in items) item.setVisible(false)
	}

	abstract class TunnelViewHolder(
		itemView: ViewGroup
	) : RecyclerView.ViewHolder(itemView) {
		/**
		 * The context is captured at creation for VpnService.prepare in onClick.
		 */
		val context: Context = itemView.context

		/**
		 * onCreateViewHolder sets this before the holder is bound.
		 */
		lateinit var fragment: BaseTunnelListFragment<*>

		abstract fun bind(data: TunnelData)

		abstract fun updateIsActive(active: Boolean)

		/**
		 * To start a tunnel, VpnService.prepare returns an Intent when user consent is still
		 * needed and null when it is already granted. In the first case the tunnel is parked on
		 * the fragment and the consent screen opens, and the launcher callback finishes the start.
		 * Stopping goes straight to setTunnelDown by id.
		 */
		fun onClick(up: Boolean, data: TunnelData) {
			if (up) {
				val intent = VpnService.prepare(context)
				if (intent != null) {
					fragment.pendingTunnelToStart = data.tunnel
					fragment.vpnPermissionLauncher.launch(intent)
				} else fragment.viewModel.setTunnelUp(data.tunnel)
			} else fragment.viewModel.setTunnelDown(data.tunnel.id)
		}
	}
}
