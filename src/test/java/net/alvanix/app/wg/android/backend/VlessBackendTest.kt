/*
 * Starts a VLESS tunnel through the backend controller and checks what it brings up: the core's
 * running state, the VPN settings recorded by VpnHost, and traffic counting. Traffic is tested by
 * pushing bytes through the core's socks inbound to a local echo server. Every test takes one
 * port, free when the class is built, and hands it to vless() as the socks port. Tests that start
 * the core end by binding that port again, which throws if anything still holds it.
 */
package net.alvanix.app.wg.android.backend

import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import net.alvanix.app.wg.android.backend.impl.vless.VlessBackend
import net.alvanix.app.wg.android.data.model.common.BackendErrorCause
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.vpn.VpnHost

class VlessBackendTest : BackendTestBase() {

    /**
     * Binding port 0 lets the system pick a free port, and closing it at once leaves that number
     * for the core's socks inbound.
     */
    private val socksPort = ServerSocket(0).use { it.localPort }

    private fun backend() = controller.resolveBackend(vless(socksPort).first.id) as VlessBackend

    /** Sends the bytes through the core's socks inbound to a loopback echo server and reads them back. */
    private fun echoThroughSocks(data: ByteArray) = ServerSocket(0).use { echo ->
        thread { echo.accept().use { it.getInputStream().readNBytes(data.size).let(it.getOutputStream()::write) } }
        Socket("127.0.0.1", socksPort).use { socks ->
            val input = DataInputStream(socks.getInputStream())
            val port = echo.localPort
            socks.getOutputStream().write(byteArrayOf(5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
            // The fixed-size replies to both requests are read and dropped, so the next bytes on
            // the stream are the echoed data.
            input.readFully(ByteArray(12))
            socks.getOutputStream().write(data)
            ByteArray(data.size).also(input::readFully)
        }
    }

    @Test
    fun vlessTunnelComesUpThroughCoreAndTun2socksCountsTrafficAndGoesDown() {
        val (tunnel, configs) = vless(socksPort)
        assertTrue(play { controller.setTunnelUp(tunnel, configs, false) }.isSuccessful)
        assertEquals("Running", stateName())
        assertTrue(backend().core.isRunning)

        val vpn = VpnHost.lastConfig
        assertEquals("Loopback FI", vpn.session)
        assertEquals(1500, vpn.mtu)
        assertEquals(listOf("172.19.0.1/30"), vpn.addresses.map { it.toString() })
        assertEquals(listOf("0.0.0.0/0"), vpn.routes.map { it.destination.toString() })
        assertEquals(listOf(app.packageName), vpn.disallowedApplications)

        val data = ByteArray(1000) { it.toByte() }
        assertTrue(data.contentEquals(echoThroughSocks(data)))
        // The counters are polled rather than read once. 1000 bytes out and their 1000-byte echo
        // should give exactly 1000 on each side.
        waitUntil { controller.statistic.value.transferStatistic.let { it.txBytes == 1000L && it.rxBytes == 1000L } }

        assertTrue(play { controller.setTunnelDown(tunnel.id) }.isSuccessful)
        assertEquals("Down", stateName())
        assertTrue(!backend().core.isRunning && !backend().isRunning())
        ServerSocket(socksPort).close()
    }

    @Test
    fun tun2socksThatCannotStartFailsTheStartAndStopsTheCore() {
        // Pointing the native library directory at the files folder leaves no tun2socks binary to
        // start there.
        app.applicationInfo.nativeLibraryDir = app.filesDir.absolutePath
        val (tunnel, configs) = vless(socksPort)
        val result = play { controller.setTunnelUp(tunnel, configs, false) }
        assertEquals(BackendErrorCause.BackendInitFailed, result.errorCause)
        assertEquals("Down", stateName())
        assertTrue(!backend().core.isRunning)
        ServerSocket(socksPort).close()
    }

    @Test
    fun aTakenSocksPortFailsTheStart() {
        // Holding the port open here keeps the core's socks inbound from binding it.
        ServerSocket(socksPort).use {
            val (tunnel, configs) = vless(socksPort)
            val result = play { controller.setTunnelUp(tunnel, configs, false) }
            assertEquals(BackendErrorCause.BackendInitFailed, result.errorCause)
        }
    }
}
