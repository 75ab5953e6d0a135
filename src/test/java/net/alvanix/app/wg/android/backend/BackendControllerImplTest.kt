package net.alvanix.app.wg.android.backend

import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.flow.first
import net.alvanix.app.wg.android.GoBackend
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl.AlvaNixService
import net.alvanix.app.wg.android.backend.controller.onBackendFailed
import net.alvanix.app.wg.android.backend.impl.awg.AwgBackend
import net.alvanix.app.wg.android.data.model.awg.AwgConfig
import net.alvanix.app.wg.android.data.model.common.BackendErrorCause
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.vpn.VpnHost

class BackendControllerImplTest : BackendTestBase() {

    private fun awgBackend(index: Int) = controller.resolveBackend(awg(index).first.id) as AwgBackend

    @Test
    fun awgTunnelComesUpConfiguredCountsTrafficAndGoesDown() {
        val (tunnel, configs) = awg(0)
        assertTrue(play { controller.setTunnelUp(tunnel, configs, false) }.isSuccessful)
        assertEquals("Running", stateName())
        assertEquals(tunnel.id, play { controller.currentTunnelId.first() })

        val vpn = VpnHost.lastConfig
        assertEquals("Loopback NL", vpn.session)
        assertEquals(1280, vpn.mtu)
        assertEquals(listOf("10.8.0.2/32"), vpn.addresses.map { it.toString() })
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), vpn.routes.map { it.destination.toString() })
        assertEquals(listOf("10.8.0.1"), vpn.dnsServers)
        assertEquals(listOf(app.packageName), vpn.disallowedApplications)

        // The settings text as the engine took it
        val peer = (configs.mainConfig as AwgConfig).peers[0]
        val engine = GoBackend.awgGetConfig(awgBackend(0).currentTunnelHandle)
        for (line in listOf("public_key=${peer.publicKey.toHex()}", "endpoint=127.0.0.1:51820", "allowed_ip=0.0.0.0/0",
                "allowed_ip=::/0", "persistent_keepalive_interval=25", "tx_bytes=0")) {
            assertTrue(line, engine.lines().contains(line))
        }

        // Three IPv4 packets of 100 bytes leave through the tunnel
        repeat(3) { VpnHost.writeToTun(ByteArray(100).also { it[0] = 0x45; it[16] = 10 }) }
        waitUntil { controller.statistic.value.transferStatistic.txBytes == 300L }
        assertEquals(tunnel.id, controller.statistic.value.tunnelId)
        val notifications = app.getSystemService(NotificationManager::class.java)
        waitUntil {
            val text = shadowOf(notifications).allNotifications.lastOrNull()
                ?.extras?.getCharSequence(NotificationCompat.EXTRA_TEXT).toString()
            text.startsWith("Connected · ") && text.contains("↑ 300")
        }

        assertTrue(play { controller.setTunnelDown(tunnel.id) }.isSuccessful)
        assertEquals("Down", stateName())
        assertEquals(-1, awgBackend(0).currentTunnelHandle)
        waitUntil { shadowOf(services.single().get()).isStoppedBySelf }
    }

    @Test
    fun sameConfigsKeepTheTunnelChangedConfigsRestartItAnotherTunnelReplacesIt() {
        val (nl, main) = awg(0)
        play { controller.setTunnelUp(nl, main, false) }
        val first = VpnHost.lastConfig
        assertTrue(play { controller.setTunnelUp(nl, awg(0).second, false) }.isSuccessful)
        assertSame(first, VpnHost.lastConfig)

        assertTrue(play { controller.setTunnelUp(nl, awg(0, wifi = true).second, false) }.isSuccessful)
        assertNotSame(first, VpnHost.lastConfig)

        val (de, deConfigs) = awg(1)
        // The engine refuses a second tunnel, so success means the first went down before
        assertTrue(play { controller.setTunnelUp(de, deConfigs, false) }.isSuccessful)
        assertEquals("Loopback DE", VpnHost.lastConfig.session)
        assertEquals(de.id, play { controller.currentTunnelId.first() })
        assertEquals(1, services.size)
    }

    @Test
    fun missingConsentGivesVpnNotAuthorized() {
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val (tunnel, configs) = awg(0)
        val result = play { controller.setTunnelUp(tunnel, configs, false) }
        assertEquals(BackendErrorCause.VpnNotAuthorized, result.errorCause)
        assertEquals("Down", stateName())
        assertTrue(services.isEmpty())
    }

    @Test
    fun networkLossGivesNoConnectivityAndTheNetworkBackRestartsTheTunnel() {
        val (tunnel, configs) = awg(0)
        play { controller.setTunnelUp(tunnel, configs, false) }
        setNetwork(connected = false)
        waitUntil { stateName() == "NoConnectivity" }
        assertEquals(tunnel.id, play { controller.currentTunnelId.first() })
        assertEquals(-1, awgBackend(0).currentTunnelHandle)
        setNetwork(connected = true)
        waitUntil { stateName() == "Running" }
        assertTrue(awgBackend(0).currentTunnelHandle >= 0)
    }

    @Test
    fun backendFailureGivesErrorAndRetryRestarts() {
        val (tunnel, configs) = awg(0)
        play { controller.setTunnelUp(tunnel, configs, false) }
        val session = (controller.state.value as BackendControllerImpl.State.Up.Running).connectionId
        play { controller.onBackendFailed("stale") }
        assertEquals("Running", stateName())
        play { controller.onBackendFailed(session) }
        assertEquals("Error", stateName())
        assertEquals(-1, awgBackend(0).currentTunnelHandle)
        waitUntil { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last().actions?.size == 1 }

        services.single().withIntent(Intent(app, AlvaNixService::class.java).setAction(RETRY)).startCommand(0, 9)
        waitUntil { stateName() == "Running" }
        assertTrue(awgBackend(0).currentTunnelHandle >= 0)
    }

    @Test
    fun destroyOfAStaleServiceIsIgnored() {
        val (tunnel, configs) = awg(0)
        play { controller.setTunnelUp(tunnel, configs, false) }
        play { controller.setTunnelDown(tunnel.id) }
        play { controller.setTunnelUp(tunnel, configs, false) }
        assertEquals(2, services.size)

        services[0].destroy()
        Thread.sleep(300)
        assertEquals("Running", stateName())
        services[1].destroy()
        waitUntil { stateName() == "Down" }
        assertEquals(-1, awgBackend(0).currentTunnelHandle)
    }

    private companion object {
        const val RETRY = "net.alvanix.app.wg.android.backend.controller.ACTION_RETRY"
    }
}
