package net.alvanix.app.wg.android.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.cardview.widget.CardView
import net.alvanix.app.wg.android.R

/**
 * A tunnel card for TV: [isUp] adds the state_up drawable state, so its colours show the running
 * tunnel (callers refresh the drawable state after setting it).
 */
class TvCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    CardView(context, attrs) {

    var isUp: Boolean = false

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (isUp) View.mergeDrawableStates(state, intArrayOf(R.attr.state_up))
        return state
    }
}
