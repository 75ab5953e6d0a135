package net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list

import android.view.View
import androidx.core.view.isVisible
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListFragment
import net.alvanix.app.wg.android.ui.widget.ToggleSwitch

/** A menu button of the TV screen as a menu item. */
fun View.asMenuItem(): BaseTunnelListFragment.RegularItem = object : BaseTunnelListFragment.RegularItem {
    override fun setVisible(visible: Boolean) {
        isVisible = visible
    }

    override fun setOnClickListener(function: () -> Unit) {
        this@asMenuItem.setOnClickListener { function() }
    }
}

/** The TV screen's protocol version switch; reads the binding on each call. */
class ProtocolVersionMenuItem(private val fragment: TvTunnelListFragment) : BaseTunnelListFragment.CheckedItem {
    private val view get() = fragment.binding.menuProtocolVersionToggle

    override var isChecked: Boolean
        get() = view.isChecked
        set(value) = view.setCheckedInternal(value)

    override fun setVisible(visible: Boolean) {
        view.isVisible = visible
    }

    override fun setEnabled(enabled: Boolean) {
        view.isEnabled = enabled
    }

    override fun setOnCheckedChangeListener(function: (Boolean) -> Unit) {
        view.listener = ToggleSwitch.OnCheckedChangeListener(function)
    }
}
