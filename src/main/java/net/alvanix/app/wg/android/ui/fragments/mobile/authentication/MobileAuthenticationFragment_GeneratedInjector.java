package net.alvanix.app.wg.android.ui.fragments.mobile.authentication;

/**
 * The fragment has no @Inject fields, so the component's inject method sets nothing.
 */
public interface MobileAuthenticationFragment_GeneratedInjector {
    void injectMobileAuthenticationFragment(MobileAuthenticationFragment mobileAuthenticationFragment);
}
