package net.alvanix.app.wg.android.data.repository.entrypoint.source.remote

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.io.use
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.network.ConnectivityTracker
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.TXTRecord
import org.xbill.DNS.Type
import timber.log.Timber

/**
 * Resolves entry-point names from TXT records of the root name, queried over DNS over TLS.
 */
class EntryPointsRemoteDataSource(
    private val appDispatchers: AppDispatchers,
    private val connectivityTracker: ConnectivityTracker,
) {

    /**
     * Returns the first non-empty answer, or Fallback; throws IOException only when a server fails
     * while offline.
     */
    @Throws(IOException::class)
    suspend fun getEntryPoints(): List<String> {
        for (server in dnsServers) {
            // This is reset for each server, so only this server's failure triggers the
            // connectivity check.
            var lastException: Exception? = null
            try {
                val points = withContext(appDispatchers.io) {
                    Timber.i("Resolve points for %s", server)

                    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    val socket = factory.createSocket() as SSLSocket
                    // The certificate must name the server's address, as for HTTPS.
                    socket.sslParameters = socket.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                    socket.use {
                        // connect (DNS over TLS)
                        it.connect(InetSocketAddress(server.substringBeforeLast(':'), server.substringAfterLast(':').toInt()), 5000)
                        // This bounds each blocking read to 5 s; the connect timeout covers only
                        // connecting.
                        it.soTimeout = 5000

                        // send query
                        val message = Message.newQuery(
                            Record.newRecord(Name.root, Type.TXT, DClass.IN)
                        ).toWire()

                        // DNS over TCP and TLS prefixes each message with its length as a two-byte
                        // big-endian value. The stream is flushed, not closed: closing it would close
                        // the socket before the answer is read.
                        DataOutputStream(it.outputStream).run {
                            writeShort(message.size)
                            write(message, 0, message.size)
                            flush()
                        }

                        // get response
                        val bytes = DataInputStream(it.inputStream).use { ins ->
                            ByteArray(ins.readUnsignedShort()).also { b -> ins.readFully(b) }
                        }

                        // read response
                        val response = Message(bytes)

                        // collect the TXT strings of the answer section
                        response.getSection(Section.ANSWER)
                            .filterIsInstance<TXTRecord>()
                            .map { record -> record.strings }
                            .flatten()
                    }
                }
                // An empty answer moves on to the next server without the connectivity check.
                if (points.isNotEmpty()) {
                    Timber.i("%s: Resolved points: %s", server, points.joinToString(";"))
                    return points
                }
            } catch (e: Exception) {
                // This also catches cancellation; the ensureActive call below rethrows it.
                lastException = e
            }

            // check ex
            lastException?.let { ex ->
                // abort if cancelled
                currentCoroutineContext().ensureActive()

                // check connection
                val isConnected = connectivityTracker.isConnected()

                Timber.e(ex, "Failed to resolve points for %s -> connected(%b)", server, isConnected)

                // When offline, later servers would fail too, so stop here instead of returning
                // Fallback.
                if (!isConnected) {
                    throw IOException("No internet connection")
                }
            }
        }

        // fallback
        return Fallback
    }

    /**
     * The resolvers as "host:port"; the system property alvanix.dot.servers ("host:port,host:port")
     * replaces the default list, e.g. to point a run at a resolver on 127.0.0.1.
     */
    private val dnsServers: List<String>
        get() = System.getProperty("alvanix.dot.servers")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() } ?: DnsServers.map { "$it:$DOT_PORT" }

    private companion object {
        const val DOT_PORT = 853

        /**
         * These are IP literals, so reaching a resolver needs no earlier name lookup.
         */
        val DnsServers = listOf(
            "1.1.1.1", "1.0.0.1",
            "8.8.8.8", "8.8.4.4"
        )

        val Fallback = listOf(
            "edge-points.example",
            "points-a.example",
            "points-b.example"
        )
    }
}
