/*
 * Turns config text into immutable data. AwgConfig.parse groups the lines into sections of
 * lowercased keys, then Interface.parse and Peer.parse convert each section's strings into keys,
 * networks, endpoints and optional numbers. A malformed piece ends in IllegalArgumentException,
 * thrown by require here or by the Key, InetNetwork and InetEndpoint parsers. Data-class equality
 * compares every field, list order included.
 */
package net.alvanix.app.wg.android.data.model.awg

import java.net.InetAddress
import java.util.Optional
import net.alvanix.app.wg.android.data.model.base.TunnelConfig

/**
 * An AmneziaWG config: one interface and its peers. Equal texts parse to equal configs.
 */
data class AwgConfig(
    val `interface`: Interface,
    val peers: List<Peer>,
) : TunnelConfig {
    companion object {
        /**
         * Reads the wg-quick style text (an [Interface] section, any [Peer] sections; '#' starts a
         * comment; keys in any case; a key given twice adds to its list). Unknown keys are skipped.
         * Malformed text throws IllegalArgumentException.
         */
        fun parse(text: String): AwgConfig {
            // Sections are kept in file order, each as a header and its key map, so peers come out
            // in the order they were written.
            val sections = mutableListOf<Pair<String, MutableMap<String, String>>>()
            // Everything after '#' is cut before trimming, so "MTU = 1420 # note" reads as "MTU =
            // 1420" and comment-only lines vanish.
            for (line in text.lines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }) {
                if (line.startsWith('[')) {
                    // Header case is ignored, but nothing else may share the line, so "[Peer] x"
                    // is rejected.
                    require(line.lowercase() in setOf("[interface]", "[peer]")) { "Unknown section: $line" }
                    sections += line.lowercase() to mutableMapOf()
                } else {
                    // A repeated single-value key becomes malformed: MTU given as 1280 and then
                    // 1420 becomes "1280, 1420", which toIntOrNull rejects.
                    val (key, value) = Attribute.parse(line)
                    // A key line before the first header has no section to join and fails.
                    requireNotNull(sections.lastOrNull()) { "Line outside a section: $line" }.second
                        .merge(key.lowercase(), value) { old, new -> "$old, $new" }
                }
            }
            val interfaces = sections.filter { it.first == "[interface]" }
            // Zero [Peer] sections are allowed, but zero or two interfaces are not.
            require(interfaces.size == 1) { "Config needs one [Interface] section" }
            return AwgConfig(
                Interface.parse(interfaces[0].second),
                sections.filter { it.first == "[peer]" }.map { Peer.parse(it.second) },
            )
        }
    }
}

/**
 * Each field comes from one lowercased key in Interface.parse. Absent optional keys stay empty,
 * and absent list keys give empty lists.
 */
data class Interface(
    val keyPair: KeyPair,
    val addresses: List<InetNetwork>,
    val dnsServers: List<InetAddress>,
    val dnsSearchDomains: List<String>,
    val excludedApplications: List<String>,
    val includedApplications: List<String>,
    val listenPort: Optional<Int>,
    val mtu: Optional<Int>,
    val junkPacketCount: Optional<Int>,
    val junkPacketMinSize: Optional<Int>,
    val junkPacketMaxSize: Optional<Int>,
    val initPacketJunkSize: Optional<Int>,
    val responsePacketJunkSize: Optional<Int>,
    val initPacketMagicHeader: Optional<Long>,
    val responsePacketMagicHeader: Optional<Long>,
    val underloadPacketMagicHeader: Optional<Long>,
    val transportPacketMagicHeader: Optional<Long>,
) {
    companion object {
        /**
         * DNS entries that are numeric addresses are servers, the others search domains.
         */
        internal fun parse(attributes: Map<String, String>): Interface {
            val dns = Attribute.split(attributes["dns"])
            // PrivateKey is the only interface key that must be present; any other key may be
            // absent.
            return Interface(
                keyPair = KeyPair(Key.fromBase64(requireNotNull(attributes["privatekey"]) { "No PrivateKey" })),
                addresses = Attribute.split(attributes["address"]).map(InetNetwork::parse),
                dnsServers = dns.mapNotNull(InetNetwork::numericAddress),
                dnsSearchDomains = dns.filter { InetNetwork.numericAddress(it) == null },
                excludedApplications = Attribute.split(attributes["excludedapplications"]),
                includedApplications = Attribute.split(attributes["includedapplications"]),
                listenPort = attributes.optional("listenport", String::toIntOrNull),
                mtu = attributes.optional("mtu", String::toIntOrNull),
                junkPacketCount = attributes.optional("jc", String::toIntOrNull),
                junkPacketMinSize = attributes.optional("jmin", String::toIntOrNull),
                junkPacketMaxSize = attributes.optional("jmax", String::toIntOrNull),
                initPacketJunkSize = attributes.optional("s1", String::toIntOrNull),
                responsePacketJunkSize = attributes.optional("s2", String::toIntOrNull),
                initPacketMagicHeader = attributes.optional("h1", String::toLongOrNull),
                responsePacketMagicHeader = attributes.optional("h2", String::toLongOrNull),
                underloadPacketMagicHeader = attributes.optional("h3", String::toLongOrNull),
                transportPacketMagicHeader = attributes.optional("h4", String::toLongOrNull),
            )
        }
    }
}

/**
 * A peer needs only PublicKey, and its other fields are empty when their keys are absent.
 */
data class Peer(
    val publicKey: Key,
    val preSharedKey: Optional<Key>,
    val allowedIps: List<InetNetwork>,
    val endpoint: Optional<InetEndpoint>,
    val persistentKeepalive: Optional<Int>,
) {
    companion object {
        /**
         * InetEndpoint.parse throws instead of returning null, so a bad Endpoint fails with its
         * own message rather than optional's "Bad endpoint".
         */
        internal fun parse(attributes: Map<String, String>) = Peer(
            publicKey = Key.fromBase64(requireNotNull(attributes["publickey"]) { "No PublicKey" }),
            preSharedKey = attributes.optional("presharedkey", Key::fromBase64),
            allowedIps = Attribute.split(attributes["allowedips"]).map(InetNetwork::parse),
            endpoint = attributes.optional("endpoint", InetEndpoint::parse),
            persistentKeepalive = attributes.optional("persistentkeepalive", String::toIntOrNull),
        )
    }
}
