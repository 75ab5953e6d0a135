/*
 * Adds nothing to the base authentication view model and only gives the TV screen its own concrete
 * type.
 */
package net.alvanix.app.wg.android.ui.fragments.tv.authentication;

import net.alvanix.app.wg.android.ui.fragments.base.authentication.BaseAuthenticationViewModel;

public final class TvAuthenticationViewModel extends BaseAuthenticationViewModel {
}
