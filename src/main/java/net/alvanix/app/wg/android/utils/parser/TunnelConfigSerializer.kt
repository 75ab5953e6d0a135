/*
 * Turns a tunnel config back into text. AWG configs become an INI-style text with one [Interface]
 * section followed by one [Peer] section per peer, and VLESS configs become JSON through the
 * shared JsonMapper. Any other TunnelConfig type throws IllegalArgumentException. Optional values
 * are written only when present and lists only when non-empty, so an unset setting leaves no line
 * at all.
 */
package net.alvanix.app.wg.android.utils.parser

import java.net.InetAddress
import java.util.stream.Collectors

import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable

import net.alvanix.app.wg.android.data.model.awg.Attribute
import net.alvanix.app.wg.android.data.model.awg.AwgConfig
import net.alvanix.app.wg.android.data.model.base.TunnelConfig
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelConfig
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.json.JsonMapper

class TunnelConfigSerializer(
    val jsonMapper: JsonMapper,
    val appDispatchers: AppDispatchers,
) {
    suspend fun serialize(config: TunnelConfig): String = withContext(appDispatchers.default) {
        // The branch is chosen by the runtime type of the config, and the else branch catches any
        // other TunnelConfig subtype.
        return@withContext when (config) {
            is AwgConfig -> buildString {
                append("[Interface]\n")
                val interfaze = config.`interface`
                val excludedApplications = interfaze.excludedApplications
                val includedApplications = interfaze.includedApplications
                val dnsServers = interfaze.dnsServers
                // The Interface lines are built in their own builder and then appended once, right
                // after the section header.
                val interfaceConfig = buildString {
                    val addresses = interfaze.addresses
                    if (addresses.isNotEmpty()) {
                        append("Address = ")
                        append(Attribute.join(addresses))
                        append('\n')
                    }
                    // Search domains are written inside the DNS line, after the servers.
                    if (dnsServers.isNotEmpty() || interfaze.dnsSearchDomains.isNotEmpty()) {
                        // Servers are turned into plain address text with getHostAddress, and the
                        // search domains follow them. For example, one server and one domain give
                        // a DNS line that holds both, joined by Attribute.join.
                        val dnsAll = dnsServers.stream().map(InetAddress::getHostAddress)
                            .collect(Collectors.toList())
                        dnsAll.addAll(interfaze.dnsSearchDomains)
                        append("DNS = ")
                        append(Attribute.join(dnsAll))
                        append('\n')
                    }
                    if (excludedApplications.isNotEmpty()) {
                        append("ExcludedApplications = ")
                        append(Attribute.join(excludedApplications))
                        append('\n')
                    }
                    if (includedApplications.isNotEmpty()) {
                        append("IncludedApplications = ")
                        append(Attribute.join(includedApplications))
                        append('\n')
                    }
                    // Each Optional writes its line only when a value is present. ListenPort and
                    // MTU come before the junk and header values.
                    interfaze.listenPort.ifPresent { append("ListenPort = ").append(it).append('\n') }
                    interfaze.mtu.ifPresent { append("MTU = ").append(it).append('\n') }
                    // The Jc, Jmin, Jmax, S1, S2 and H1 to H4 lines always come in this fixed
                    // order, and each is written only when set.
                    interfaze.junkPacketCount.ifPresent { append("Jc = ").append(it).append('\n') }
                    interfaze.junkPacketMinSize.ifPresent { append("Jmin = ").append(it).append('\n') }
                    interfaze.junkPacketMaxSize.ifPresent { append("Jmax = ").append(it).append('\n') }
                    interfaze.initPacketJunkSize.ifPresent { append("S1 = ").append(it).append('\n') }
                    interfaze.responsePacketJunkSize.ifPresent { append("S2 = ").append(it).append('\n') }
                    interfaze.initPacketMagicHeader.ifPresent { append("H1 = ").append(it).append('\n') }
                    interfaze.responsePacketMagicHeader.ifPresent { append("H2 = ").append(it).append('\n') }
                    interfaze.underloadPacketMagicHeader.ifPresent { append("H3 = ").append(it).append('\n') }
                    interfaze.transportPacketMagicHeader.ifPresent { append("H4 = ").append(it).append('\n') }
                    // PrivateKey is always written, as the last Interface line.
                    append("PrivateKey = ")
                    append(interfaze.keyPair.privateKey.toBase64())
                    append('\n')
                }
                append(interfaceConfig)
                // Each peer is preceded by a blank line, which separates it from the section
                // above. With zero peers, the output holds only the Interface section.
                for (peer in config.peers) {
                    append("\n[Peer]\n")
                    val peerConfig = buildString {
                        val allowedIps = peer.allowedIps
                        if (allowedIps.isNotEmpty()) {
                            append("AllowedIPs = ")
                            append(Attribute.join(allowedIps))
                            append('\n')
                        }
                        peer.endpoint.ifPresent { append("Endpoint = ").append(it).append('\n') }
                        peer.persistentKeepalive.ifPresent {
                            append("PersistentKeepalive = ").append(it).append('\n')
                        }
                        // The preshared key is written as base64 when present. PublicKey is always
                        // written, as the last line of each peer.
                        peer.preSharedKey.ifPresent { append("PresharedKey = ").append(it.toBase64()).append('\n') }
                        append("PublicKey = ")
                        append(peer.publicKey.toBase64())
                        append('\n')
                    }
                    append(peerConfig)
                }
            }
            is VlessTunnelConfig -> jsonMapper.writeValueAsString(config, VlessTunnelConfig.serializer().nullable)
            else -> throw IllegalArgumentException("Unknown config")
        }
    }
}
