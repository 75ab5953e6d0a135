package net.alvanix.app.wg.android.ui

import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.service.quicksettings.Tile
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import java.lang.reflect.Proxy
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.ui.fragments.mobile.authentication.MobileAuthenticationFragment
import net.alvanix.app.wg.android.ui.quick_tile.QuickTileService
import net.alvanix.app.wg.android.ui.quick_tile.TunnelToggleActivity
import net.alvanix.app.wg.android.ui.widget.ToggleSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PhoneScreensTest : ScreensTestBase() {
    private val toolbar get() = activity.findViewById<Toolbar>(R.id.toolbar)

    private fun toggle(i: Int) = row(i).findViewById<ToggleSwitch>(R.id.toggle)

    private fun menu(id: Int) = toolbar.menu.performIdentifierAction(id, 0)

    @Test
    fun phoneScreens() {
        startLinked(tv = false) {
            click(R.id.copy_pin_btn)
            assertTrue(until { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.auth_msg_pin_copied) })
            val clipboard = activity.getSystemService(ClipboardManager::class.java)
            assertEquals(text(R.id.pin_code), clipboard.primaryClip!!.getItemAt(0).text.toString())
            click(R.id.open_telegram_btn)
            assertEquals(Intent.ACTION_VIEW, started())
            click(R.id.open_settings_btn)
            assertEquals(Settings.ACTION_SETTINGS, started())
        }
        assertEquals("Anna #42", toolbar.subtitle)
        click(R.id.open_telegram_btn)
        assertTrue(until { started() == Intent.ACTION_VIEW })
        menu(R.id.menu_refresh)
        assertTrue(until { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.common_msg_refreshing) && content() })

        val name = row(0).findViewById<TextView>(R.id.tunnel_name).text
        // the row's switch asks for VPN consent first, then connects; the list marks the running tunnel
        toggle(0).performClick()
        consent()
        assertTrue(until { toggle(0).isChecked })

        // the tile shows it; its click opens the toggle activity, which stops it, then starts the last one
        val tileService = Robolectric.buildService(QuickTileService::class.java).create().get()
        tileService.onStartListening()
        assertTrue(until { tileService.qsTile.state == Tile.STATE_ACTIVE && tileService.qsTile.label == name })
        var opened: PendingIntent? = null
        val qs = Class.forName("android.service.quicksettings.IQSService")
        ReflectionHelpers.setField(tileService, "mService", Proxy.newProxyInstance(qs.classLoader, arrayOf(qs)) { _, m, args ->
            if (m.name == "startActivity") opened = args[1] as PendingIntent; null
        })
        tileService.onClick()
        assertEquals(TunnelToggleActivity::class.java.name, shadowOf(opened).savedIntent.component!!.className)
        Robolectric.buildActivity(TunnelToggleActivity::class.java).setup()
        assertTrue(until { tileService.qsTile.state == Tile.STATE_INACTIVE && !toggle(0).isChecked })
        Robolectric.buildActivity(TunnelToggleActivity::class.java).setup()
        assertTrue(until { tileService.qsTile.state == Tile.STATE_ACTIVE && toggle(0).isChecked })

        // protocol switch with the tunnel of the other version running: stops it, tells, restarts
        val legacy = toolbar.menu.findItem(R.id.menu_toggle).isChecked
        menu(R.id.menu_toggle)
        assertTrue(until { restarts.isNotEmpty() && tileService.qsTile.state == Tile.STATE_INACTIVE })
        assertEquals(activity.getString(R.string.tunnels_loading_library_for_version_msg, if (legacy) 2 else 1),
            ShadowToast.getTextOfLatestToast())
        // without a running tunnel it reloads the list of the other protocol
        assertTrue(until { toolbar.menu.findItem(R.id.menu_toggle).isChecked != legacy && items() > 0 })
        menu(R.id.menu_toggle)
        assertTrue(until { toolbar.menu.findItem(R.id.menu_toggle).isChecked == legacy && items() > 0 })
        assertEquals(1, restarts.size)

        listFlipperStates()

        // logout asks first, then unlinks the device and returns to the auth screen
        val token = server.devices().keys.single()
        menu(R.id.menu_logout)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(until { screen() is MobileAuthenticationFragment && server.isDeviceDeleted(token) })
        assertFalse(dialog.isShowing)
    }
}
