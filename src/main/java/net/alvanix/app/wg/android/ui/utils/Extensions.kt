package net.alvanix.app.wg.android.ui.utils

import android.content.Context
import android.text.format.Formatter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** Milliseconds as "HH:MM:SS", e.g. 3_723_000 -> "01:02:03" (hours grow past 99). */
fun Long.toTimeSpan_HHMMSS(): String {
    val seconds = this / 1000
    return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}

/** A byte count in the device's units, e.g. 1_500_000 -> "1.50 MB". */
fun Long.bytesToHumanReadableSize(context: Context): String = Formatter.formatFileSize(context, this)

/** Shows or hides the spinner from code; unlike a pull, this never calls the refresh listener. */
fun SwipeRefreshLayout.setRefreshingWithoutSwipeGesture(refreshing: Boolean) {
    if (isRefreshing != refreshing) isRefreshing = refreshing
}
