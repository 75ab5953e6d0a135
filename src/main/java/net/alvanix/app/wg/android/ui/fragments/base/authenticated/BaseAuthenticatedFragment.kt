package net.alvanix.app.wg.android.ui.fragments.base.authenticated

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.ui.fragments.base.BaseFragment
import net.alvanix.app.wg.android.ui.fragments.base.BaseViewModel
import net.alvanix.app.wg.android.ui.fragments.base.authenticated.AuthenticatedViewModel.AuthenticationState

/**
 * A screen that shows its content only while the device is authenticated; otherwise it hides it
 * and opens the authentication screen of the current graph.
 */
abstract class BaseAuthenticatedFragment<VM : BaseViewModel> : BaseFragment<VM>() {

    private val authenticatedViewModel: AuthenticatedViewModel by viewModels()

    private val showContent = MutableStateFlow(false)

    /** Called when the content is shown, before the [repeatOnShowContent] blocks start. */
    open suspend fun onShowContent() {}

    /** Called when the content is hidden, after the [repeatOnShowContent] blocks were cancelled. */
    open suspend fun onHideContent() {}

    /**
     * Runs [block] while the view is started and the content shown; it is cancelled when either
     * ends and started again from the beginning.
     */
    fun repeatOnShowContent(block: suspend () -> Unit) {
        repeatOnStart {
            showContent.collectLatest { if (it) block() }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // a new view starts hidden until the state is known
        showContent.value = false
        repeatOnStart {
            authenticatedViewModel.authState.collect {
                if (it == AuthenticationState.Authenticated) {
                    onShowContent()
                    showContent.value = true
                } else {
                    showContent.value = false
                    onHideContent()
                    val navController = findNavController()
                    if (navController.currentDestination?.id != R.id.authentication_fragment) {
                        navController.navigate(R.id.authentication_fragment)
                    }
                }
            }
        }
    }
}
