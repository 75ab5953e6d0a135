/*
 * Parses a fixed configuration text with AwgConfig.parse and checks each interface and peer field.
 * It round-trips the text through TunnelConfigSerializer and TunnelConfigParser, and feeds in
 * single-line corruptions that must throw IllegalArgumentException. The text embeds three keys
 * from key(), so expected values can be recomputed from their seeds.
 */
package net.alvanix.app.wg.android.data.model.awg

import java.net.InetAddress
import java.util.Base64
import java.util.Optional
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.json.JsonMapper
import net.alvanix.app.wg.android.utils.parser.TunnelConfigParser
import net.alvanix.app.wg.android.utils.parser.TunnelConfigSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class AwgConfigTest {
    private val dispatchers = AppDispatchers(Dispatchers.Unconfined, Dispatchers.Unconfined, Dispatchers.Unconfined)
    private val jsonMapper = JsonMapper(Json, dispatchers)
    /**
     * Byte i of the 32-byte key is i + seed. So key(3) begins with bytes 3 and 4, and its hex
     * starts with "0304", as the peer check below expects.
     */
    private fun key(seed: Int) = Base64.getEncoder().encodeToString(ByteArray(32) { (it + seed).toByte() })

    private val text = """
        # comment
        [Interface]
        Address = 127.0.0.1/32, ::1/128
        DNS = 127.0.0.1, home.lan
        ExcludedApplications = org.example.a
        MTU = 1280
        Jc = 4
        Jmin = 40
        Jmax = 70
        S1 = 15
        S2 = 20
        H1 = 1
        H2 = 2
        H3 = 3
        h4 = 4294967295
        PrivateKey = ${key(1)}

        [Peer]
        AllowedIPs = 0.0.0.0/0
        AllowedIPs = ::/0
        Endpoint = 127.0.0.1:51820
        PersistentKeepalive = 25
        PresharedKey = ${key(2)}
        PublicKey = ${key(3)}
    """.trimIndent()

    @Test
    fun parseReadsAwgFields() {
        val config = AwgConfig.parse(text)
        with(config.`interface`) {
            assertEquals(key(1), keyPair.privateKey.toBase64())
            // The IPv6 address prints in full uncompressed form, so ::1 reads back as
            // 0:0:0:0:0:0:0:1.
            assertEquals(listOf("127.0.0.1/32", "0:0:0:0:0:0:0:1/128"), addresses.map { it.toString() })
            // The DNS line mixes an address and a name: the address goes to dnsServers and the
            // name to dnsSearchDomains.
            assertEquals(listOf(InetAddress.getByName("127.0.0.1")), dnsServers)
            assertEquals(listOf("home.lan"), dnsSearchDomains)
            assertEquals(listOf(4, 40, 70, 15, 20), listOf(junkPacketCount, junkPacketMinSize, junkPacketMaxSize,
                initPacketJunkSize, responsePacketJunkSize).map { it.get() })
            // This value came from the lowercase h4 line, so keys match regardless of case. It
            // lies above the Int range, so it is held as a Long.
            assertEquals(Optional.of(4294967295L), transportPacketMagicHeader)
            // There is no ListenPort line, so the port is empty rather than zero.
            assertEquals(Optional.empty<Int>(), listenPort)
        }
        val peer = config.peers.single()
        // Both AllowedIPs lines are kept, each as a /0 prefix.
        assertEquals(listOf(0, 0), peer.allowedIps.map { it.mask })
        assertEquals("127.0.0.1:51820", peer.endpoint.get().resolved.get().toString())
        assertEquals(key(2), peer.preSharedKey.get().toBase64())
        assertEquals("0304", peer.publicKey.toHex().take(4))
    }

    @Test
    fun serializeRoundTripsAndEqualTextsGiveEqualConfigs() = runBlocking {
        val serializer = TunnelConfigSerializer(jsonMapper, dispatchers)
        val config = AwgConfig.parse(text)
        val written = serializer.serialize(config)
        assertEquals(config, AwgConfig.parse(written))
        // Serializing the parse of written gives written again, so the output is a fixed point
        // after one pass.
        assertEquals(written, serializer.serialize(AwgConfig.parse(written)))
        assertEquals(config.hashCode(), AwgConfig.parse(text).hashCode())
        assertNotEquals(config, AwgConfig.parse(text.replace("MTU = 1280", "MTU = 1420")))
        // A DNS line holding only a search domain must still survive a round trip.
        val searchOnly = AwgConfig.parse(text.replace("127.0.0.1, home.lan", "home.lan"))
        assertEquals(searchOnly, AwgConfig.parse(serializer.serialize(searchOnly)))

        val parser = TunnelConfigParser(jsonMapper, dispatchers)
        assertEquals(config, parser.parseConfig(TunnelId("t", Protocol.Awg), written))
        // Empty text gives null from the parser, whereas AwgConfig.parse("") throws, as
        // malformedInputIsRejected checks.
        assertNull(parser.parseConfig(TunnelId("t", Protocol.Awg), ""))
    }

    @Test
    fun malformedInputIsRejected() {
        // Each entry changes one thing: no interface section, an unknown section, a line without
        // "=", a non-numeric MTU, a replaced private key, a peer without PublicKey, an endpoint
        // without a port, or an IPv6 prefix past 128. The bad text doubles as the assertion
        // message, so a failure names it.
        listOf(
            "",
            text.replace("[Interface]", ""),
            text.replace("[Peer]", "[Other]"),
            text.replace("MTU = 1280", "MTU 1280"),
            text.replace("MTU = 1280", "MTU = many"),
            text.replace(key(1), "c2hvcnQ="),
            text.replace("PublicKey", "# PublicKey"),
            text.replace("127.0.0.1:51820", "127.0.0.1"),
            text.replace("::/0", "::/129"),
        ).forEach { bad ->
            assertThrows(bad, IllegalArgumentException::class.java) { AwgConfig.parse(bad) }
        }
    }
}
