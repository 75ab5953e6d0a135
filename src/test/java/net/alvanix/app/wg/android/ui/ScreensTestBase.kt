package net.alvanix.app.wg.android.ui

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.core.AlvaNixApp
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListFragment
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListViewModel
import net.alvanix.app.wg.android.ui.fragments.mobile.authentication.MobileAuthenticationFragment
import net.alvanix.app.wg.android.ui.fragments.tv.authentication.TvAuthenticationFragment
import net.alvanix.app.wg.android.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowVpnService
import stubs.server.ApiStandInServer
import stubs.start.Device

/** The app's own start on the stand-ins: MainActivity from the manifest, its graph, the linked device's list. */
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class ScreensTestBase {
    lateinit var server: ApiStandInServer
    lateinit var activity: MainActivity
    val app get() = activity.application as AlvaNixApp

    @After
    fun stop() {
        // the engines live on across runs: no tunnel may stay up
        if (::activity.isInitialized) play { app.tunnelsController.setTunnelDown() }
        server.stop()
    }

    /** Starts the app on a phone or TV, online or not (nothing answers), and waits for its auth screen. */
    fun start(tv: Boolean, online: Boolean = true) {
        server = Device.startServer()
        if (!online) Device.pointDotAt(ServerSocket(0).use { it.localPort })
        Device.setTv(tv)
        Device.installKeyStore()
        val app = RuntimeEnvironment.getApplication()
        Device.installVpn()
        if (online) Device.connectWifi(app)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(until { if (tv) screen() is TvAuthenticationFragment else screen() is MobileAuthenticationFragment })
    }

    /** Links the pin the auth screen shows to a customer on the server and waits for the list's content. */
    fun link(demo: Boolean = false) {
        assertTrue(until { text(R.id.pin_code).isNotEmpty() })
        server.link(text(R.id.pin_code), 1, "Anna", 42, demo, false)
        assertTrue(until { content() })
    }

    fun startLinked(tv: Boolean) {
        start(tv)
        link()
    }

    fun screen(): Fragment? = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment

    fun list() = screen() as? BaseTunnelListFragment<*>

    fun content() = list()?.viewModel?.uiState?.value is BaseTunnelListViewModel.UiState.Content && items() > 0

    fun items() = list()!!.tunnelList.adapter!!.itemCount

    fun row(i: Int): View {
        val recycler = list()!!.tunnelList
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 2000)
        return recycler.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun name(i: Int) = row(i).findViewById<TextView>(R.id.tunnel_name).text.toString()

    fun until(seconds: Int = 30, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Device.notifyNetworkCallbacks(activity.application)
            Device.runRequestedServices(activity.application)
        }
        return condition()
    }

    /** Runs the call off the main thread while the device does its part, until it returns. */
    fun <T> play(block: suspend () -> T): T {
        val call = CoroutineScope(Dispatchers.Default).async { block() }
        assertTrue(until { call.isCompleted })
        return runBlocking { call.await() }
    }

    /** Taps the view, then the user allows the VPN on the consent screen the app opened. */
    fun connectWithConsent(view: View) {
        view.performClick()
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    }

    fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** The action of the next activity the app started from its application context. */
    fun started(): String? = shadowOf(activity.application).nextStartedActivity?.action

    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun flipper() = activity.findViewById<ViewFlipper>(R.id.flipper).displayedChild

    /** The VPN service's notification as the user sees it. */
    fun notification(): Notification? =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()

    fun notificationText() = notification()?.extras?.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString().orEmpty()
}
