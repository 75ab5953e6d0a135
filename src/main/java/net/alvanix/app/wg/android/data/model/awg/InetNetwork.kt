/*
 * Parses "address/prefix" text into an address and a prefix length, checks the prefix against the
 * address family, and offers numericAddress, which accepts only literal addresses.
 */
package net.alvanix.app.wg.android.data.model.awg

import java.net.Inet4Address
import java.net.InetAddress

/**
 * An address with its prefix length ("10.0.0.2/32"); without "/n" the prefix is the whole address.
 */
data class InetNetwork(val address: InetAddress, val mask: Int) {
    override fun toString() = "${address.hostAddress}/$mask"

    companion object {
        fun parse(text: String): InetNetwork {
            val address = requireNotNull(numericAddress(text.substringBefore('/'))) { "Not an address: $text" }
            val max = if (address is Inet4Address) 32 else 128
            val mask = if ('/' in text) text.substringAfter('/').toIntOrNull() ?: -1 else max
            require(mask in 0..max) { "Bad prefix length: $text" }
            return InetNetwork(address, mask)
        }

        /**
         * The address written as numbers (IPv4 dotted or IPv6), never looked up; null for anything else.
         */
        fun numericAddress(text: String): InetAddress? = if (':' in text) {
            runCatching { InetAddress.getByName(text) }.getOrNull()
        } else {
            text.split('.').takeIf { parts ->
                parts.size == 4 && parts.all { it.length in 1..3 && it.all(Char::isDigit) && it.toInt() <= 255 }
            }?.let { parts -> InetAddress.getByAddress(ByteArray(4) { parts[it].toInt().toByte() }) }
        }
    }
}
