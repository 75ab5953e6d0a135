/*
 * Stores one string for a DataStore by encrypting it with the cipher and key from CryptoUtil, then
 * Base64-encoding the result; readFrom undoes these steps in reverse. Stream I/O runs on the io
 * dispatcher, cipher work on the default dispatcher.
 */
package net.alvanix.app.wg.android.utils.crypto.store

import androidx.datastore.core.Serializer
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Arrays
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import kotlinx.coroutines.withContext
import kotlin.text.Charsets
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.crypto.CryptoUtil

// Stored format: Base64(IV || ciphertext)
class SecuredStringStoreSerializer(val appDispatchers: AppDispatchers) : Serializer<String> {
    override val defaultValue: String
        get() = ""

    override suspend fun readFrom(input: InputStream): String {
        val encryptedBytes = withContext(appDispatchers.io) {
            input.use {
                // available() is only an estimate, so at least DEFAULT_BUFFER_SIZE is reserved;
                // copyTo still reads until end of stream.
                val size = Math.max(DEFAULT_BUFFER_SIZE, input.available())
                val output = ByteArrayOutputStream(size)
                input.copyTo(output)
                output.toByteArray()
            }
        }

        return withContext(appDispatchers.default) {
            val bytes = Base64.getDecoder()
                .decode(encryptedBytes)
            val cipher = CryptoUtil.cipher
            // The first blockSize bytes are the IV that writeTo prepended; with a 16-byte block, a
            // 48-byte payload gives 16 IV bytes and 32 ciphertext bytes.
            val iv = bytes.copyOfRange(0, cipher.blockSize)
            val text = bytes.copyOfRange(cipher.blockSize, bytes.size)
            cipher.init(Cipher.DECRYPT_MODE, CryptoUtil.getKey(), IvParameterSpec(iv))
            cipher
                .doFinal(text)
                .toString(Charsets.UTF_8)
        }
    }

    override suspend fun writeTo(t: String, output: OutputStream) {
        val encryptedBytesBase64 = withContext(appDispatchers.default) {
            val clearBytes = t.toByteArray(Charsets.UTF_8)
            val cipher = CryptoUtil.cipher
            // No IV is passed, so the cipher supplies its own, which is read back next and stored.
            cipher.init(Cipher.ENCRYPT_MODE, CryptoUtil.getKey())
            val iv = cipher.iv
            val text = cipher.doFinal(clearBytes)
            // copyOf pads the IV with zeros to the full length, then arraycopy fills that tail
            // with ciphertext.
            val encryptedBytes = Arrays.copyOf(iv, iv.size + text.size).apply {
                System.arraycopy(text, 0, this, iv.size, text.size)
            }
            Base64.getEncoder().encode(encryptedBytes)
        }

        return withContext(appDispatchers.io) {
            output.use {
                it.write(encryptedBytesBase64)
            }
        }
    }
}
