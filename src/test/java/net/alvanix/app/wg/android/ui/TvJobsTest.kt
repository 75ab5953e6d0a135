package net.alvanix.app.wg.android.ui

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl.AlvaNixService
import net.alvanix.app.wg.android.ui.fragments.tv.authentication.TvAuthenticationFragment
import net.alvanix.app.wg.android.ui.widget.ToggleSwitch
import net.alvanix.app.wg.android.ui.widget.TvCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.start.Device
import stubs.vpn.VpnHost
import java.security.Permission

/** The jobs on a TV, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
class TvJobsTest : ScreensTestBase() {
    private fun card(i: Int) = row(i) as TvCardView

    private fun stats(i: Int) = card(i).findViewById<TextView>(R.id.tunnel_stats).text.toString()

    private fun connect(i: Int) {
        connectWithConsent(card(i))
        assertTrue(until { card(i).isUp })
    }

    @Test
    fun disconnect() {
        startLinked(tv = true)
        connect(0)
        card(0).performClick()
        assertTrue(until { !card(0).isUp && Device.service(AlvaNixService::class.java.name) == null })
    }

    @Test
    fun statistics() {
        startLinked(tv = true)
        connect(0)
        // three IPv4 packets of 100 bytes leave through the tunnel
        repeat(3) { VpnHost.writeToTun(ByteArray(100).also { it[0] = 0x45; it[16] = 10 }) }
        assertTrue(until { stats(0).matches(Regex("\\d\\d:\\d\\d:\\d\\d\n↓ 0 B ↑ 300 B")) })
        assertTrue(until { notificationText().matches(Regex("Connected · \\d\\d:\\d\\d · ↓ 0 B ↑ 300 B")) })
        assertEquals("", stats(1))
    }

    @Test
    fun protocolSwitch() {
        startLinked(tv = true)
        val switch = activity.findViewById<ToggleSwitch>(R.id.menu_protocol_version_toggle)
        assertTrue(switch.isChecked)
        // no tunnel of the other version was up: VLESS is stored and its list loaded
        switch.performClick()
        assertTrue(until { !switch.isChecked && content() && name(0) == "fi Loopback FI" })
        // with the VLESS library loaded, AWG needs the other one: the tunnel stops, the app tells and restarts
        connect(0)
        val exits = mutableListOf<Int>()
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) {
                exits += status
                throw SecurityException("process exit $status")
            }
        })
        try {
            switch.performClick()
            assertTrue(until { exits == listOf(0) })
        } finally {
            System.setSecurityManager(previous)
        }
        assertTrue(switch.isChecked && !card(0).isUp)
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, restart.component)
        assertEquals(activity.getString(R.string.tunnels_loading_library_for_version_msg, 1), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logout() {
        startLinked(tv = true)
        val token = server.devices().keys.single()
        activity.findViewById<TextView>(R.id.menu_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(until { screen() is TvAuthenticationFragment && server.isDeviceDeleted(token) })
    }
}
