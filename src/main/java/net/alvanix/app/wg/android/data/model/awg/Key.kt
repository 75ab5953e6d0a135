/*
 * Wraps raw key bytes with Base64 and hex forms and with content-based equality, since arrays
 * compare by identity.
 */
package net.alvanix.app.wg.android.data.model.awg

import java.util.Base64

/**
 * A 32-byte Curve25519 key; keys with equal bytes are equal.
 */
class Key(private val bytes: ByteArray) {
    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * Two lowercase hex digits per byte gives 64 characters for a 32-byte key, and a byte of -1
     * prints as ff.
     */
    fun toHex() = bytes.joinToString("") { "%02x".format(it) }

    override fun equals(other: Any?) = other is Key && bytes.contentEquals(other.bytes)

    override fun hashCode() = bytes.contentHashCode()

    companion object {
        // Text that is not Base64 also throws IllegalArgumentException, from the decoder.
        fun fromBase64(text: String) = Key(Base64.getDecoder().decode(text).also {
            require(it.size == 32) { "Key is not 32 bytes: $text" }
        })
    }
}

/**
 * The interface's own key; only its private half is kept in the config.
 */
data class KeyPair(val privateKey: Key)
