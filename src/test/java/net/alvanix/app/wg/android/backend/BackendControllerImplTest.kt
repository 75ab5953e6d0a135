package net.alvanix.app.wg.android.backend

import android.content.Intent
import java.net.DatagramSocket
import java.util.Optional
import kotlinx.coroutines.flow.first
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl
import net.alvanix.app.wg.android.backend.controller.onBackendFailed
import net.alvanix.app.wg.android.backend.impl.awg.AwgBackend
import net.alvanix.app.wg.android.data.model.awg.AwgConfig
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs
import net.alvanix.app.wg.android.data.model.common.BackendErrorCause
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowVpnService
import stubs.vpn.VpnHost

class BackendControllerImplTest : BackendTestBase() {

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
    fun engineRefusalFailsTheStartAndTheNextStartWorks() {
        val (tunnel, configs) = awg(0)
        val config = configs.mainConfig as AwgConfig
        // another socket holds the tunnel's listen port, so the engine refuses it
        DatagramSocket(0).use { busy ->
            val taken = TunnelConfigs(config.copy(`interface` = config.`interface`.copy(listenPort = Optional.of(busy.localPort))), null)
            assertEquals(BackendErrorCause.BackendInitFailed, play { controller.setTunnelUp(tunnel, taken, false) }.errorCause)
        }
        assertTrue(play { controller.setTunnelUp(tunnel, configs, false) }.isSuccessful)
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
    fun failuresAndDestroysOfStaleSessionsAndServicesAreIgnored() {
        val (tunnel, configs) = awg(0)
        play { controller.setTunnelUp(tunnel, configs, false) }
        play { controller.setTunnelDown(tunnel.id) }
        play { controller.setTunnelUp(tunnel, configs, false) }
        assertEquals(2, services.size)
        play { controller.onBackendFailed("stale") }
        assertTrue(controller.state.value is BackendControllerImpl.State.Up.Running)

        services[0].destroy()
        Thread.sleep(300)
        assertEquals("Running", stateName())
        services[1].destroy()
        // the engine's tunnel goes down after the state
        waitUntil { stateName() == "Down" && (controller.resolveBackend(tunnel.id) as AwgBackend).currentTunnelHandle == -1 }
    }
}
