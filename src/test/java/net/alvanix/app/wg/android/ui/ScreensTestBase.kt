package net.alvanix.app.wg.android.ui

import android.app.Activity
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import java.time.Duration
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.ui.fragments.base.authentication.BaseAuthenticationFragment
import net.alvanix.app.wg.android.ui.fragments.base.authentication.BaseAuthenticationViewModel
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListFragment
import net.alvanix.app.wg.android.ui.fragments.base.tunnel_list.BaseTunnelListViewModel
import net.alvanix.app.wg.android.ui.main.MainActivity
import net.alvanix.app.wg.android.utils.app.AppRestarter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowVpnService
import stubs.server.ApiStandInServer
import stubs.start.Device

/** The app's own start on the stand-ins: MainActivity, its graph, the linked device's list. */
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class ScreensTestBase {
    lateinit var server: ApiStandInServer
    lateinit var activity: MainActivity
    val restarts = mutableListOf<Unit>()

    @After
    fun stop() = server.stop()

    /** Starts on the auth screen, links its pin and waits for the list's content. */
    fun startLinked(tv: Boolean, onAuthScreen: () -> Unit = {}) {
        server = Device.startServer()
        Device.setTv(tv)
        Device.installKeyStore()
        val app = RuntimeEnvironment.getApplication()
        Device.installVpn()
        Device.connectWifi(app)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(if (tv) SCREEN_ORIENTATION_UNSPECIFIED else SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(until { screen() is BaseAuthenticationFragment<*> && text(R.id.pin_code).isNotEmpty() && flipper() == 1 })
        authFlipperStates()
        onAuthScreen()
        server.link(text(R.id.pin_code), 1, "Anna", 42, false, false)
        assertTrue(until { content() })
        list()!!.viewModel.appRestarter = object : AppRestarter(app) {
            override fun restart() { restarts += Unit }
        }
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

    fun until(seconds: Int = 30, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Device.notifyNetworkCallbacks(activity.application)
            Device.runRequestedServices(activity.application)
        }
        return condition()
    }

    /** The user allows the VPN on the consent screen the app opened. */
    fun consent() {
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    }

    fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** The action of the next activity the app started from its application context. */
    fun started(): String? = shadowOf(activity.application).nextStartedActivity?.action

    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun flipper() = activity.findViewById<ViewFlipper>(R.id.flipper).displayedChild

    private fun authFlipperStates() {
        val auth = screen() as BaseAuthenticationFragment<*>
        auth.onUiStateChanged(BaseAuthenticationViewModel.UiState.Initial)
        assertEquals(0, flipper())
        auth.onUiStateChanged(BaseAuthenticationViewModel.UiState.UnreachableServer)
        assertEquals(3, flipper())
        auth.onUiStateChanged(BaseAuthenticationViewModel.UiState.AwaitingOnConnection(
            net.alvanix.app.wg.android.data.model.network.ConnectionStatus.Disconnected))
        assertEquals(2, flipper())
        assertEquals(activity.getString(R.string.connectivity_hint_no_connection), text(R.id.connectivity_hint))
        auth.onUiStateChanged(BaseAuthenticationViewModel.UiState.AwaitingOnAuthentication)
    }

    fun listFlipperStates() {
        val states = listOf(BaseTunnelListViewModel.UiState.Error, BaseTunnelListViewModel.UiState.Loading,
            BaseTunnelListViewModel.UiState.Empty, BaseTunnelListViewModel.UiState.Unavailable,
            BaseTunnelListViewModel.UiState.AwaitingConnection(
                net.alvanix.app.wg.android.data.model.network.ConnectionStatus.Disconnected),
            BaseTunnelListViewModel.UiState.UpdateOverlayRequired)
        states.forEachIndexed { child, state ->
            list()!!.onUiStateChanged(state)
            assertEquals(child, flipper())
        }
    }
}
