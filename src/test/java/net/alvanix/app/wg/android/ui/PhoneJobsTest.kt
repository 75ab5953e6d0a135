package net.alvanix.app.wg.android.ui

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.net.NetworkCapabilities
import android.provider.Settings
import android.service.quicksettings.Tile
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.lang.reflect.Proxy
import net.alvanix.app.wg.android.GoBackend
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl.AlvaNixService
import net.alvanix.app.wg.android.backend.impl.awg.AwgBackend
import net.alvanix.app.wg.android.backend.impl.vless.VlessBackend
import net.alvanix.app.wg.android.data.model.network.ConnectionStatus
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListViewModel.UiState
import net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list.MobileTunnelListFragment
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import stubs.start.Device
import stubs.vpn.VpnHost

/** The jobs on a phone, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
class PhoneJobsTest : ScreensTestBase() {
    /**
     * A getter, so the toolbar is looked up again in the current activity on each use.
     */
    private val toolbar get() = activity.findViewById<Toolbar>(R.id.toolbar)
    /**
     * Read through the app on each access, so it reflects the controller currently held there.
     */
    private val controller get() = app.tunnelsController.backendController as BackendControllerImpl

    private fun toggle(i: Int) = row(i).findViewById<ToggleSwitch>(R.id.toggle)

    private fun menu(id: Int) = toolbar.menu.performIdentifierAction(id, 0)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun connect(i: Int) {
        // After connectWithConsent on the switch, this waits until the switch reads checked, so
        // callers start from a checked row.
        connectWithConsent(toggle(i))
        assertTrue(until { toggle(i).isChecked })
    }

    @Test
    fun mainScreen() {
        start(tv = false)
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        assertEquals(R.id.mobile, navHost.navController.graph.id)
        // The phone screen is fixed to portrait and requests the notification permission at start.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun deviceLinking() {
        start(tv = false, online = false)
        // Offline, the auth screen shows its child 2 with the no-connection hint.
        assertTrue(until { flipper() == 2 && text(R.id.connectivity_hint) == activity.getString(R.string.connectivity_hint_no_connection) })
        click(R.id.open_settings_btn)
        assertEquals(Settings.ACTION_SETTINGS, started())
        // online, the device is registered on the server under the pin shown, awaiting its customer
        Device.pointDotAt(server.dotPort())
        Device.connectWifi(app)
        assertTrue(until { text(R.id.pin_code).isNotEmpty() && flipper() == 1 })
        // The pin shown must equal the only value the server holds for a registered device.
        assertEquals(text(R.id.pin_code), server.devices().values.single())
        link()
        assertTrue(screen() is MobileTunnelListFragment)
    }

    @Test
    fun copyPin() {
        start(tv = false)
        assertTrue(until { text(R.id.pin_code).isNotEmpty() })
        click(R.id.copy_pin_btn)
        assertTrue(until { toast() == activity.getString(R.string.auth_msg_pin_copied) })
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(text(R.id.pin_code), clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun openTelegramBot() {
        start(tv = false)
        click(R.id.open_telegram_btn)
        // The button opens an ACTION_VIEW intent both before and after linking.
        assertEquals(Intent.ACTION_VIEW, started())
        link()
        click(R.id.open_telegram_btn)
        assertTrue(until { started() == Intent.ACTION_VIEW })
    }

    @Test
    fun tunnelList() {
        startLinked(tv = false)
        assertEquals(listOf("de Loopback DE", "nl Loopback NL"), (0 until items()).map(::name))
        val states = listOf(UiState.Error, UiState.Loading, UiState.Empty, UiState.Unavailable,
            UiState.AwaitingConnection(ConnectionStatus.Disconnected))
        // Each UiState maps to the flipper child at its index: Error 0, Loading 1, Empty 2,
        // Unavailable 3, AwaitingConnection 4.
        states.forEachIndexed { child, state ->
            list()!!.onUiStateChanged(state)
            assertEquals(child, flipper())
        }
    }

    @Test
    fun refresh() {
        startLinked(tv = false)
        val pin = server.devices().values.single()
        // the forced reload asks the server although the list is fresh: the subscription expired there
        server.link(pin, 1, "Anna", 42, false, true)
        menu(R.id.menu_refresh)
        // A forced reload against an expired subscription shows child 3, which tunnelList maps to
        // Unavailable, with no rows.
        assertTrue(until { toast() == activity.getString(R.string.common_msg_refreshing) && flipper() == 3 && items() == 0 })
        server.link(pin, 1, "Anna", 42, false, false)
        // The layout's private listener is read by reflection and called directly, as a swipe
        // would call it.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(activity.findViewById(R.id.refresh_layout), "mListener")
            .onRefresh()
        assertTrue(until { content() })
    }

    @Test
    fun connectTunnel() {
        startLinked(tv = false)
        connect(0)
        assertFalse(toggle(1).isChecked)
        val vpn = VpnHost.lastConfig
        assertEquals(name(0), vpn.session)
        assertEquals(listOf("10.9.0.2/32"), vpn.addresses.map { it.toString() })
        // Both the IPv4 and IPv6 default routes go into the tunnel, and the app's own package
        // stays outside it.
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), vpn.routes.map { it.destination.toString() })
        assertEquals(listOf("10.9.0.1"), vpn.dnsServers)
        assertEquals(listOf(app.packageName), vpn.disallowedApplications)
        // The running engine's configuration is read back as key=value lines and must hold the
        // peer endpoint and both allowed ranges.
        val engine = GoBackend.awgGetConfig((controller.resolveBackend(controller.state.value.tunnelId!!) as AwgBackend).currentTunnelHandle)
        assertTrue(engine, engine.lines().containsAll(listOf("endpoint=127.0.0.1:51821", "allowed_ip=0.0.0.0/0", "allowed_ip=::/0")))
    }

    @Test
    fun networkChangesAndFailures() {
        startLinked(tv = false)
        // The toggle menu switches the list to the VLESS tunnels, whose first row is fi Loopback
        // FI.
        menu(R.id.menu_toggle)
        assertTrue(until { content() && name(0) == "fi Loopback FI" })
        connect(0)
        val running = activity.getString(R.string.notification_state_running)
        val first = VpnHost.lastConfig
        // Moving to cellular must apply a new VPN configuration, which is checked by identity
        // against the first one.
        Device.setNetwork(app, NetworkCapabilities.TRANSPORT_CELLULAR)
        assertTrue(until { VpnHost.lastConfig !== first && notificationText().startsWith(running) })
        // Passing -1 here is followed by the no-connectivity notification text.
        Device.setNetwork(app, -1)
        assertTrue(until { notificationText() == activity.getString(R.string.notification_state_no_connectivity) })
        Device.setNetwork(app, NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(until { notificationText().startsWith(running) })
        // the core stops underneath: an error until the notification's Retry
        (controller.resolveBackend(controller.state.value.tunnelId!!) as VlessBackend).core.stopCoreLoop()
        assertTrue(until { notificationText() == activity.getString(R.string.notification_state_error) })
        notification()!!.actions.single().actionIntent.send()
        assertTrue(until { notificationText().startsWith(running) && toggle(0).isChecked })
    }

    @Test
    fun authenticatedGate() {
        start(tv = false)
        val navController = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        // Before linking, the tunnel list sits beneath the current screen on the back stack.
        assertEquals(R.id.tunnel_list_fragment, navController.previousBackStackEntry!!.destination.id)
        link(demo = true)
        // A demo link puts "Demo #42" in the toolbar subtitle.
        assertEquals("Demo #42", toolbar.subtitle)
    }

    @Test
    fun quickSettingsTile() {
        startLinked(tv = false)
        connect(0)
        val tileService = Robolectric.buildService(QuickTileService::class.java).create().get()
        tileService.onStartListening()
        assertTrue(until { tileService.qsTile.state == Tile.STATE_ACTIVE && tileService.qsTile.label == name(0) })
        var opened: PendingIntent? = null
        val qs = Class.forName("android.service.quicksettings.IQSService")
        // mService is replaced by a proxy that answers every IQSService call with null. It keeps
        // the PendingIntent passed as the second argument of startActivity.
        ReflectionHelpers.setField(tileService, "mService", Proxy.newProxyInstance(qs.classLoader, arrayOf(qs)) { _, m, args ->
            if (m.name == "startActivity") opened = args[1] as PendingIntent; null
        })
        tileService.onClick()
        // A tile click opens TunnelToggleActivity through that PendingIntent.
        assertEquals(TunnelToggleActivity::class.java.name, shadowOf(opened).savedIntent.component!!.className)
        // it stops the running tunnel, then starts the last one
        Robolectric.buildActivity(TunnelToggleActivity::class.java).setup()
        assertTrue(until { tileService.qsTile.state == Tile.STATE_INACTIVE && !toggle(0).isChecked })
        // the user declines the VPN: nothing is started and the screen closes at once
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val declined = Robolectric.buildActivity(TunnelToggleActivity::class.java).setup().get()
        assertTrue(until { shadowOf(declined).peekNextStartedActivityForResult() != null })
        shadowOf(declined).receiveResult(shadowOf(declined).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(declined.isFinishing)
        // Null from VpnService.prepare means consent is already given, so the next toggle starts
        // the last tunnel straight away.
        ShadowVpnService.setPrepareResult(null)
        Robolectric.buildActivity(TunnelToggleActivity::class.java).setup()
        assertTrue(until { tileService.qsTile.state == Tile.STATE_ACTIVE && toggle(0).isChecked })
    }

    @Test
    fun alwaysOnVpn() {
        startLinked(tv = false)
        // Connecting and then disconnecting tunnel 1 makes it the last one used, and the service
        // stops.
        connect(1)
        toggle(1).performClick()
        assertTrue(until { !toggle(1).isChecked && Device.service(AlvaNixService::class.java.name) == null })
        // The always-on start must bring tunnel 1 back up, with the running notification.
        Device.startAlwaysOn(app)
        assertTrue(until { toggle(1).isChecked && notificationText().startsWith(activity.getString(R.string.notification_state_running)) })
    }
}
