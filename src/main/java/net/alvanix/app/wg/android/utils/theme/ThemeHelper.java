/*
 * Empty final class with no fields or methods, so it holds neither state nor behaviour.
 */
package net.alvanix.app.wg.android.utils.theme;

public final class ThemeHelper {
}
