/*
 * Copies the PIN to the system clipboard, then emits a ShowMessageUiEvent on the base class's
 * event stream so the screen can confirm the copy.
 */
package net.alvanix.app.wg.android.ui.fragments.mobile.authentication

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.launch

import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.ui.fragments.base.ShowMessageUiEvent
import net.alvanix.app.wg.android.ui.fragments.base.authentication.BaseAuthenticationViewModel

@HiltViewModel
class MobileAuthenticationViewModel @Inject constructor()
    : BaseAuthenticationViewModel() {

    /**
     * Resolved once on first use, from the appContext provided by the base class.
     */
    private val clipboard by lazy {
        appContext.getSystemService(Context.CLIPBOARD_SERVICE)
            as ClipboardManager
    }

    fun copyPin2Clip(pin: CharSequence) {
        clipboard.setPrimaryClip(ClipData.newPlainText("Pin", pin))
        // Emitting runs in a coroutine because emit suspends; viewModelScope cancels it when the
        // view model is cleared.
        viewModelScope.launch {
            _events.emit(
                ShowMessageUiEvent(appContext.getString(R.string.auth_msg_pin_copied), false)
            )
        }
    }
}
