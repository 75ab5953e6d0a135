package net.alvanix.app.wg.android.data.model.common

import net.alvanix.app.wg.android.data.model.network.ConnectionStatus
import net.alvanix.app.wg.android.data.model.network.NetworkType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CommonModelTest {

    @Test
    fun resultForms() {
        val ok: Result<Int> = Result.Success(1)
        assertTrue(ok.isSuccessful && ok.isSuccessful() && !ok.isFailure && !ok.isFailure())
        assertEquals(1, ok.requireResult)
        assertEquals(ok, Result(status = Result.Status.Success, data = 1))

        val failed: Result<Int> = Result.Failure(errorCause = RequestErrorCause.Connection)
        assertTrue(failed.isFailure && failed.isFailure() && !failed.isSuccessful())
        assertEquals(RequestErrorCause.Connection, failed.errorCause)
        assertNull(failed.data)
        assertThrows(IllegalStateException::class.java) { failed.requireResult }
        assertEquals(failed, Result<Int>(status = Result.Status.Failure, errorCause = RequestErrorCause.Connection))
        // A failure may still carry the data at hand (cached tunnels).
        assertEquals(listOf(2), Result(Result.Status.Failure, listOf(2), BackendErrorCause.NoConnectivity).data)
    }

    @Test
    fun tunnelIdStoredFormBothWays() {
        val id = TunnelId(value = "DE Berlin@2", protocol = Protocol.Vless)
        assertEquals("DE Berlin@2@vless", id.toString())
        assertEquals(id, TunnelId.fromString(id.toString()))
        assertEquals(TunnelId("DE Berlin", Protocol.Awg), TunnelId.fromString(TunnelId("DE Berlin", Protocol.Awg).toString()))
        // A name stored before protocols existed is an AWG name; "" is the invalid Null id.
        assertEquals(TunnelId("old name", Protocol.Awg), TunnelId.fromString("old name"))
        assertEquals(TunnelId.Null, TunnelId.fromString(""))
        assertFalse(TunnelId.Null.isValid || TunnelId.Null.isValid())
        assertTrue(id.isValid && id.isValid())
        assertEquals(Protocol.Vless, Protocol.Companion.fromId("vless"))
        assertNull(Protocol.Companion.fromId("other"))
    }

    @Test
    fun connectionStatusType() {
        assertEquals(NetworkType.Wifi, ConnectionStatus.Connected(NetworkType.Wifi).type)
        assertEquals(NetworkType.Cellular, ConnectionStatus.LimitedConnectivity(NetworkType.Cellular).type)
        assertEquals(NetworkType.Null, ConnectionStatus.Disconnected.type)
        assertEquals(ConnectionStatus.Connected(NetworkType.Wifi), ConnectionStatus.Connected(NetworkType.Wifi))
        assertNotEquals(ConnectionStatus.Connected(NetworkType.Wifi), ConnectionStatus.LimitedConnectivity(NetworkType.Wifi))
    }
}
