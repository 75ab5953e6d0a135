package net.alvanix.app.wg.android.ui.fragments.base.authentication

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ViewFlipper
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.data.model.network.ConnectionStatus
import net.alvanix.app.wg.android.ui.fragments.base.BaseFragment
import net.alvanix.app.wg.android.ui.fragments.base.authentication.BaseAuthenticationViewModel.UiState

/**
 * Shared authentication screen. Subclasses supply the views, and the flipper's children must be in
 * the order used by onUiStateChanged.
 */
abstract class BaseAuthenticationFragment<VM : BaseAuthenticationViewModel> : BaseFragment<VM>() {

    abstract val flipper: ViewFlipper
    abstract val connectivityHint: AppCompatTextView
    abstract val pinCodeView: AppCompatTextView
    abstract val openSettingsBtn: Button
    abstract val restartBtn: Button

    private var restartJob: Job? = null

    /**
     * Final, so subclasses cannot drop the back callback. The callback is tied to this fragment's
     * lifecycle.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity() as AppCompatActivity
        // Leaving the authentication screen with back closes the activity
        activity.onBackPressedDispatcher.addCallback(this) { activity.finish() }
    }

    final override fun onStop() {
        super.onStop()
        // Stops a pending restart when the screen is no longer visible.
        restartJob?.cancel()
    }

    open fun onUiStateChanged(state: UiState) {
        when (state) {
            // Child indices 0 to 3 must match the order of the flipper's children in the layout.
            UiState.Initial -> flipper.displayedChild = 0
            UiState.AwaitingOnAuthentication -> flipper.displayedChild = 1
            is UiState.AwaitingOnConnection -> flipper.displayedChild = 2
            UiState.UnreachableServer -> flipper.displayedChild = 3
            UiState.Authenticated -> {
                findNavController().popBackStack()
                // Returning here skips the hint update once the screen is popped.
                return
            }
        }

        // The safe cast yields null for every state except AwaitingOnConnection, so the hint is
        // cleared in those states.
        connectivityHint.text = when ((state as? UiState.AwaitingOnConnection)?.connectionStatus) {
            is ConnectionStatus.Disconnected -> getString(R.string.connectivity_hint_no_connection)
            is ConnectionStatus.LimitedConnectivity -> getString(R.string.connectivity_hint_limited_connectivity)
            is ConnectionStatus.Connected -> getString(R.string.connectivity_hint_unreachable_server)
            else -> ""
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        repeatOnStart {
            viewModel.authenticate()
        }

        repeatOnStart {
            viewModel.authPinCode.collect { pinCode ->
                pinCodeView.text = pinCode
            }
        }

        repeatOnStart {
            viewModel.uiState.collect { uiState ->
                onUiStateChanged(uiState)
            }
        }

        openSettingsBtn.setOnClickListener {
            // startActivity needs the new-task flag when the context is not an Activity.
            val settingsIntent = Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            viewModel.appContext.startActivity(settingsIntent)
        }

        restartBtn.setOnClickListener {
            // Only allow job initialization if it is not initialized
            // or if it is not still active (still active if we click
            // restart multiple times on the same view)
            if (restartJob?.isActive != true) {
                // The reset runs in GlobalScope, not as a child of this job, so cancelling this
                // job in onStop leaves the reset running.
                restartJob = lifecycleScope.launch {
                    val repository = viewModel.entryPointRepository

                    // Reset entry point if needed, and wait for it, so that
                    // authentication does not meet the failed entry point again.
                    repository.resetEntryPointIfNeeded().join()

                    // Continue with authentication
                    viewModel.authenticate()
                }
            }
        }
    }
}
