package net.alvanix.app.wg.android.data.repository.tunnels

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.alvanix.app.wg.android.data.StandInStack
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.RequestErrorCause
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.TunnelsLocalDataSource
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.comparator.TunnelComparator
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.files.FilesTunnelsDataStore
import net.alvanix.app.wg.android.data.repository.tunnels.source.remote.TunnelsRemoteDataSource
import net.alvanix.app.wg.android.utils.parser.TunnelConfigParser
import net.alvanix.app.wg.android.utils.parser.TunnelConfigSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TunnelsRepositoryTest {
    private val awgNames = listOf("de Loopback DE", "nl Loopback NL")

    /**
     * Defined as an extension so that a second call gives a new source over the same files, which
     * is how the edited metadata is re-read below.
     */
    private fun StandInStack.local() = TunnelsLocalDataSource(
        FilesTunnelsDataStore(dispatchers, jsonMapper, TunnelConfigParser(jsonMapper, dispatchers),
            TunnelConfigSerializer(jsonMapper, dispatchers), context),
        TunnelComparator(), prefs,
    )

    @Test
    fun fetchCachesStoresAndKeepsCacheOnFailure() = runBlocking {
        StandInStack().use { stack ->
            val auth = stack.authRepository()
            val pin = auth.getLinkedDeviceData().data!!.info.pin
            // The last argument is false here and true later, which turns the server's answer into
            // an expired subscription.
            stack.server.link(pin, 7, "Ann", 42, false, false)
            val local = stack.local()
            val remote = TunnelsRemoteDataSource(stack.api, stack.dispatchers).also { it.entryPointRepository = stack.entryPointRepository }
            val repo = TunnelsRepository(local, remote, auth)

            assertEquals(awgNames, repo.fetchTunnels(Protocol.Awg, false).data!!.map { it.id.name })
            // The other protocol is fetched too, into its own folder
            assertEquals(listOf("fi Loopback FI", "se Loopback SE"), local.fetchTunnels(Protocol.Vless).map { it.id.name })
            // AWG configs and awg.metadata sit directly in filesDir, while VLESS ones go under a
            // vless folder with their own metadata.
            val dir = stack.context.filesDir
            assertTrue(File(dir, "vless/vless.metadata").exists() && File(dir, "vless/fi Loopback FI.conf").exists())
            assertTrue(awgNames.all { File(dir, "$it.conf").exists() } && File(dir, "awg.metadata").exists())
            // Stored configs read back equal to the converted ones
            val pairs = remote.getAwgTunnels(auth.getAuthToken()!!).data!!
            pairs.forEach { (tunnel, configs) -> assertEquals(configs, local.fetchConfigs(tunnel.id)) }

            // While fresh, the cache is served without asking the server (which now says expired)
            stack.server.link(pin, 7, "Ann", 42, false, true)
            assertEquals(awgNames, repo.fetchTunnels(Protocol.Awg, false).data!!.map { it.id.name })
            // With true the server is asked even though the cache is fresh, so the expired answer
            // comes back with no data.
            val expired = repo.fetchTunnels(Protocol.Awg, true)
            assertEquals(RequestErrorCause.ExpiredSubscription, expired.errorCause)
            assertNull(expired.data)

            // Data 4 h old is stale for the selected protocol (3 h) but not for the others (1 day)
            val metadata = File(dir, "awg.metadata")
            val old = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(4)
            // Rewrites save_ts in place to 4 h ago, which is 14,400,000 ms. The regex tolerates
            // spaces after the colon.
            metadata.writeText(metadata.readText().replace(Regex("\"save_ts\":\\s*\\d+"), "\"save_ts\":$old"))
            // A new source reads the edited file, rather than relying on anything the first source
            // holds.
            val reread = stack.local()
            // 4 h is past the 3 h limit for the selected protocol but well inside the 1-day limit
            // for the others.
            assertTrue(reread.isExpired(Protocol.Awg, true))
            assertFalse(reread.isExpired(Protocol.Awg, false))

            // An unreachable server gives the cached tunnels along with the error
            stack.server.stop()
            // With the server stopped, the forced fetch returns Connection together with the
            // cached tunnels.
            val offline = repo.fetchTunnels(Protocol.Awg, true)
            assertEquals(RequestErrorCause.Connection, offline.errorCause)
            assertEquals(awgNames, offline.data!!.map { it.id.name })

            // Saving fewer tunnels removes the stale configs; clearing removes everything
            local.setTunnels(Protocol.Awg, pairs.filter { it.first.id.name == awgNames[1] })
            assertEquals(awgNames.drop(1), local.fetchTunnels(Protocol.Awg).map { it.id.name })
            assertFalse(File(dir, "${awgNames[0]}.conf").exists())
            // clear() empties both protocols and also deletes the metadata.
            repo.clear()
            assertTrue(local.fetchTunnels(Protocol.Awg).isEmpty() && local.fetchTunnels(Protocol.Vless).isEmpty())
            assertFalse(File(dir, "${awgNames[1]}.conf").exists() || metadata.exists())
        }
    }
}
