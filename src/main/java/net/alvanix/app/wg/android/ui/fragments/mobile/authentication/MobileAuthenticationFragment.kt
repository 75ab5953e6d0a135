/*
 * Shows the mobile sign-in screen. onCreateView inflates the binding, and the overridden getters
 * hand its views to the base fragment. onViewCreated wires the copy-PIN button to the view model
 * and makes a second button open a Telegram bot link.
 */
package net.alvanix.app.wg.android.ui.fragments.mobile.authentication

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels

import dagger.hilt.android.AndroidEntryPoint

import net.alvanix.app.wg.android.databinding.FMobileAuthBinding

@AndroidEntryPoint
class MobileAuthenticationFragment
    : Hilt_MobileAuthenticationFragment<MobileAuthenticationViewModel>() {

    override val viewModel: MobileAuthenticationViewModel by viewModels()
    // These getters read binding, so they work only after onCreateView has assigned it; earlier
    // access throws because the lateinit field is still uninitialized.
    override val connectivityHint get() = binding.connectivityHint
    override val flipper get() = binding.flipper
    override val openSettingsBtn get() = binding.openSettingsBtn
    override val restartBtn get() = binding.unreachableServerRestartBtn
    override val appVersionNameView get() = binding.appVersionName
    override val pinCodeView get() = binding.pinCode

    lateinit var binding: FMobileAuthBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        this.binding = FMobileAuthBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.copyPinBtn.setOnClickListener {
            viewModel.copyPin2Clip(binding.pinCode.text)
        }

        binding.openTelegramBtn.setOnClickListener {
            val bot = Uri.parse("https://t.me/example_app_bot?start=pincode")
            val intent = Intent(Intent.ACTION_VIEW, bot)
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            viewModel.appContext.startActivity(intent)
        }
    }
}
