/*
 * Supplies the TV layout for the shared authentication screen. onCreateView inflates and binds the
 * layout, and the overridden view properties read from that binding, so they can only be used once
 * onCreateView has run. State handling stays in the superclass; this class only adds an icon tint
 * and a focus change.
 */
package net.alvanix.app.wg.android.ui.fragments.tv.authentication

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ViewFlipper
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.viewModels
import dagger.hilt.android.AndroidEntryPoint
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.databinding.FTvAuthBinding
import net.alvanix.app.wg.android.ui.fragments.base.authentication.BaseAuthenticationViewModel

@AndroidEntryPoint
class TvAuthenticationFragment :
    Hilt_TvAuthenticationFragment<TvAuthenticationViewModel>() {
    override val viewModel: TvAuthenticationViewModel by viewModels()

    /**
     * Set in onCreateView; any read before that throws UninitializedPropertyAccessException, and
     * every getter below goes through it.
     */
    lateinit var binding: FTvAuthBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.f_tv_auth, container, false)

        binding =
            FTvAuthBinding.bind(view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tints the no-connectivity icon with the dark theme's on-background colour once the view
        // exists.
        binding.noConnectivityIcon.setColorFilter(
            requireContext().getColor(R.color.md_theme_dark_onBackground)
        )
    }

    override fun onUiStateChanged(state: BaseAuthenticationViewModel.UiState) {
        super.onUiStateChanged(state)
        // While waiting for a connection, focus goes to the settings button so it is the control a
        // remote's D-pad reaches first.
        if (state is BaseAuthenticationViewModel.UiState.AwaitingOnConnection) {
            binding.openSettingsBtn.requestFocus()
        }
    }

    /**
     * Each getter reads through binding on every access, so it returns the view of the currently
     * bound layout.
     */
    override val restartBtn: Button get() = binding.unreachableServerRestartBtn

    override val appVersionNameView: AppCompatTextView get() = binding.appVersionName
    override val openSettingsBtn: Button get() = binding.openSettingsBtn
    override val connectivityHint: AppCompatTextView get() = binding.connectivityHint
    override val flipper: ViewFlipper get() = binding.flipper
    override val pinCodeView: AppCompatTextView get() = binding.pinCode
}
