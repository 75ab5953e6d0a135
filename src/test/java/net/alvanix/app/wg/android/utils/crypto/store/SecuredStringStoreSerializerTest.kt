package net.alvanix.app.wg.android.utils.crypto.store

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.crypto.CryptoUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.StandInKeyStore

@RunWith(RobolectricTestRunner::class)
class SecuredStringStoreSerializerTest {
    private val serializer = SecuredStringStoreSerializer(
        AppDispatchers(Dispatchers.Unconfined, Dispatchers.Unconfined, Dispatchers.Unconfined)
    )

    @Before
    fun installKeyStore() = StandInKeyStore.install()

    private fun write(text: String) =
        ByteArrayOutputStream().also { runBlocking { serializer.writeTo(text, it) } }.toByteArray()

    private fun read(stored: ByteArray) = runBlocking { serializer.readFrom(ByteArrayInputStream(stored)) }

    @Test
    fun tokenRoundTripsEncrypted() {
        val stored = write("token-123")
        assertFalse(String(stored).contains("token"))
        // Base64 of a 16-byte IV and one 16-byte block.
        assertEquals(32, Base64.getDecoder().decode(stored).size)
        assertEquals("token-123", read(stored))
        // A fresh IV each time, one key kept in the key store.
        assertFalse(stored.contentEquals(write("token-123")))
        assertEquals(CryptoUtil.getKey(), CryptoUtil.getKey())
        assertEquals("", read(write("")))
    }
}
