/*
 * Component interface whose one method sets the TV authentication fragment's @Inject fields.
 */
package net.alvanix.app.wg.android.ui.fragments.tv.authentication;

public interface TvAuthenticationFragment_GeneratedInjector {
    void injectTvAuthenticationFragment(TvAuthenticationFragment tvAuthenticationFragment);
}
