package net.alvanix.app.wg.android.data.repository.entrypoint

import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import net.alvanix.app.wg.android.data.StandInStack
import net.alvanix.app.wg.android.data.repository.entrypoint.source.local.EntryPointsLocalDataSource
import net.alvanix.app.wg.android.utils.http.TimeoutInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EntryPointRepositoryTest {

    /**
     * Binding port 0 and closing it leaves a port with no listener, used for dead resolvers and
     * dead entry points.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun resolvesThroughDotSkippingDeadPointsAndRewritesApiRequests() = runBlocking {
        StandInStack().use { stack ->
            System.setProperty("alvanix.dot.servers", "127.0.0.1:${closedPort()},127.0.0.1:${stack.server.dotPort()}")
            val url = "https://{entry_point}/api/get_device_info/"
            // Before resolution the interceptor refuses to send
            assertThrows(IOException::class.java) { stack.client.newCall(Request.Builder().url(url).build()).execute() }

            // The answer lists a dead point before the live one, and the repository must end up on
            // the live one.
            stack.server.setEntryPoints("127.0.0.1:${closedPort()}", stack.server.entryPoint())
            stack.entryPointRepository.resolveEntryPointIfNeeded()
            assertEquals(stack.server.entryPoint(), stack.entryPointRepository.entryPoint.await())

            // The point goes into the URL and the raw token gets its "Token " prefix
            val token = stack.authRepository().getLinkedDeviceData().data!!.token
            stack.client.newCall(Request.Builder().url(url).header("Authorization", token).build()).execute().use {
                assertEquals(200, it.code)
                assertEquals(stack.server.httpsPort(), it.request.url.port)
                assertTrue(it.body!!.string().contains(token))
            }
            // Without an Authorization header the server answers 401.
            stack.client.newCall(Request.Builder().url(url).build()).execute().use { assertEquals(401, it.code) }
        }
    }

    @Test
    fun storedPointsServeForAMinuteThenTheResolverIsAsked() = runBlocking {
        StandInStack().use { stack ->
            val local = EntryPointsLocalDataSource()
            val client = OkHttpClient.Builder().addInterceptor(TimeoutInterceptor()).build()
            // Each call builds a new repository over the same local source, so only the stored
            // points carry over between calls.
            suspend fun resolved() = EntryPointRepository(local, stack.entryPoints, stack.connectivity, client, stack.dispatchers)
                .run { resolveEntryPointIfNeeded(); entryPoint.await() }
            val dead = "127.0.0.1:${closedPort()}"
            // fresh stored points serve; the resolver's dead answer is not asked for
            stack.server.setEntryPoints(dead)
            local.points.set(EntryPointsLocalDataSource.EntryPoints(listOf(stack.server.entryPoint())))
            assertEquals(stack.server.entryPoint(), resolved())

            // stored over a minute ago, they give way to the resolver's answer
            local.points.set(EntryPointsLocalDataSource.EntryPoints(listOf(dead), System.currentTimeMillis() - 61_000))
            stack.server.setEntryPoints(stack.server.entryPoint())
            assertEquals(stack.server.entryPoint(), resolved())
        }
    }

    @Test
    fun emptyAnswerGivesFallbackAndOfflineFailsForRetry() = runBlocking {
        StandInStack().use { stack ->
            stack.server.setEntryPoints()
            // An empty resolver answer yields these three fallback hostnames.
            assertEquals(listOf("edge-points.example", "points-a.example", "points-b.example"), stack.entryPoints.getEntryPoints())
        }
        // Offline, with the only resolver on a closed port.
        StandInStack(false, closedPort()).use { stack ->
            assertThrows(IOException::class.java) { runBlocking { stack.entryPoints.getEntryPoints() } }
            assertThrows(IOException::class.java) { runBlocking { stack.entryPointRepository.resolveEntryPointIfNeeded() } }
            // Offline failures leave the point unresolved, so the next call tries again
            assertEquals("", stack.entryPointRepository.entryPoint.await())
        }
    }
}
