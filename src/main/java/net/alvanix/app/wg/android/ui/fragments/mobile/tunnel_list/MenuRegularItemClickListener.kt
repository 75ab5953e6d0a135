/*
 * Turns a no-argument callback into a menu item click listener that runs the callback and always
 * reports the click as handled.
 */
package net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list

import android.view.MenuItem

internal class MenuRegularItemClickListener(private val function: () -> Unit)
    : MenuItem.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        function()

        return true
    }
}
