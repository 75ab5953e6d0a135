package net.alvanix.app.wg.android.ui.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * A switch whose taps and drags only ask for the change: with a [listener] set, the listener gets
 * the wanted state and the switch stays until its owner confirms it with [setCheckedInternal]
 * (e.g. once the tunnel is up). A disabled switch asks nothing.
 */
class ToggleSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MaterialSwitch(context, attrs) {

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(isChecked: Boolean)
    }

    var listener: OnCheckedChangeListener? = null

    override fun setChecked(checked: Boolean) {
        val listener = listener
        if (listener == null) return super.setChecked(checked)
        val wanted = checked != isChecked && isEnabled
        // puts a dragged thumb back
        super.setChecked(isChecked)
        if (wanted) listener.onCheckedChanged(checked)
    }

    fun setCheckedInternal(checked: Boolean) {
        super.setChecked(checked)
    }
}
