/*
 * Checks TunnelId's stored string form in both directions, and Protocol lookup by id.
 */
package net.alvanix.app.wg.android.data.model.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CommonModelTest {

    @Test
    fun tunnelIdStoredFormBothWays() {
        val id = TunnelId(value = "DE Berlin@2", protocol = Protocol.Vless)
        // The stored form is the value, "@", then the protocol id. A value that itself holds "@"
        // still reads back whole, so the split happens at the last "@".
        assertEquals("DE Berlin@2@vless", id.toString())
        assertEquals(id, TunnelId.fromString(id.toString()))
        assertEquals(TunnelId("DE Berlin", Protocol.Awg), TunnelId.fromString(TunnelId("DE Berlin", Protocol.Awg).toString()))
        // A name stored before protocols existed is an AWG name; "" is the invalid Null id.
        assertEquals(TunnelId("old name", Protocol.Awg), TunnelId.fromString("old name"))
        assertEquals(TunnelId.Null, TunnelId.fromString(""))
        // isValid exists both as a property and as a function, and both must agree.
        assertFalse(TunnelId.Null.isValid || TunnelId.Null.isValid())
        assertTrue(id.isValid && id.isValid())
        assertEquals(Protocol.Vless, Protocol.Companion.fromId("vless"))
        assertNull(Protocol.Companion.fromId("other"))
    }
}
