package net.alvanix.app.wg.android.ui.fragments.base.authenticated

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import net.alvanix.app.wg.android.data.repository.authentication.AuthenticationRepository
import net.alvanix.app.wg.android.data.repository.authentication.AuthenticationRepository.InternalAuthenticationState
import net.alvanix.app.wg.android.ui.fragments.base.BaseViewModel

/**
 * The gate's view model: whether the device is authenticated (a linked device whose customer data
 * is not valid yet is not).
 */
class AuthenticatedViewModel(authenticationRepository: AuthenticationRepository) : BaseViewModel() {

    enum class AuthenticationState { Authenticated, UnAuthenticated }

    val authState: Flow<AuthenticationState> = authenticationRepository.authState
        .map {
            if (it == InternalAuthenticationState.Authenticated) AuthenticationState.Authenticated
            else AuthenticationState.UnAuthenticated
        }
        .distinctUntilChanged()
}
