package net.alvanix.app.wg.android.ui.fragments.base

/**
 * An error message shows as long as one asked to be long.
 */
class ShowMessageUiEvent(
    val message: String,
    isLong: Boolean = false,
    val isError: Boolean = false,
) : UiEvent {
    val isLong = isLong || isError
}
