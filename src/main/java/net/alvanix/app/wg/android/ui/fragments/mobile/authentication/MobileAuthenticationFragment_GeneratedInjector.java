package net.alvanix.app.wg.android.ui.fragments.mobile.authentication;

/**
 * Empty marker; the fragment casts its generated component to this type.
 */
public interface MobileAuthenticationFragment_GeneratedInjector {
}
