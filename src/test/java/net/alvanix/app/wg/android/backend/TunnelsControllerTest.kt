package net.alvanix.app.wg.android.backend

import android.os.Looper
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl
import net.alvanix.app.wg.android.core.AlvaNixApp
import net.alvanix.app.wg.android.core.DaggerAlvaNixApp_HiltComponents_SingletonC.SingletonCImpl
import net.alvanix.app.wg.android.data.repository.tunnels.TunnelsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowVpnService
import stubs.start.Device
import stubs.vpn.VpnHost

/**
 * The app's own start and component: TunnelsController brings a stored tunnel of each protocol up
 * through the service the system creates (injected by the component) and down again.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TunnelsControllerTest {

    private fun <T> play(app: AlvaNixApp, block: suspend () -> T): T {
        val call = CoroutineScope(Dispatchers.Default).async { block() }
        val end = System.currentTimeMillis() + 20_000
        while (!call.isCompleted) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Device.notifyNetworkCallbacks(app)
            Device.runRequestedServices(app)
            Thread.sleep(10)
        }
        return runBlocking { call.await() }
    }

    @Test
    fun aStoredTunnelOfEachProtocolComesUpAndGoesDown() {
        Device.installKeyStore()
        val app = RuntimeEnvironment.getApplication() as AlvaNixApp
        Device.installVpn()
        Device.connectWifi(app)
        ShadowVpnService.setPrepareResult(null)
        val tunnels = ((app.generatedComponent() as SingletonCImpl).tunnelsRepositoryProvider.get() as TunnelsRepository)
        val controller = app.tunnelsController.backendController as BackendControllerImpl

        for ((tunnel, configs) in listOf(awg(0), vless(ServerSocket(0).use { it.localPort }))) {
            play(app) { tunnels.localDataStore.setTunnels(tunnel.id.protocol, listOf(tunnel to configs)) }
            assertTrue(play(app) { app.tunnelsController.setTunnelUp(tunnel, true) }.isSuccessful)
            assertEquals("Running", controller.state.value::class.simpleName)
            assertEquals(tunnel.id.name, VpnHost.lastConfig.session)
            assertEquals(tunnel.id, play(app) { controller.lastTunnelId.first() })

            assertTrue(play(app) { app.tunnelsController.setTunnelDown() }.isSuccessful)
            assertEquals(null, play(app) { controller.currentTunnelId.first() })
        }
    }
}
