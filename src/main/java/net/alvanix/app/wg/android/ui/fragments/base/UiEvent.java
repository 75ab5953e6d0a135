/*
 * Empty marker interface; implementers share a type but no methods.
 */
package net.alvanix.app.wg.android.ui.fragments.base;

public interface UiEvent {
}
