package net.alvanix.app.wg.android.data.repository.authentication

import kotlinx.coroutines.runBlocking
import net.alvanix.app.wg.android.data.StandInStack
import net.alvanix.app.wg.android.data.model.common.RequestErrorCause
import net.alvanix.app.wg.android.model.dto.LinkDeviceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthenticationRepositoryTest {

    @Test
    fun requestMapsEachErrorCause() = runBlocking {
        // Each stack is closed before the next is built, which frees the DataStore files and
        // clears the resolver property.
        StandInStack().use { stack ->
            val remote = stack.remote()
            // An unknown token maps to UnAuthenticated, a rejected link to Http carrying the
            // status code, an exception thrown inside the request block to Internal, and a stopped
            // server to Connection.
            assertTrue(remote.getAuthenticationData("unknown").errorCause is RequestErrorCause.UnAuthenticated)
            val http = remote.linkDevice(LinkDeviceRequest("device", "wrong hash")).errorCause
            assertEquals(400, (http as RequestErrorCause.Http).httpCode)
            val internal = remote.request<Unit> { throw IllegalStateException("broken") }.errorCause
            assertTrue(internal is RequestErrorCause.Internal)
            stack.server.stop()
            assertEquals(RequestErrorCause.Connection, remote.unlinkDevice("token").errorCause)
        }
        // No entry point resolved (the resolver is unreachable while offline)
        StandInStack(false, 1).use { stack ->
            assertEquals(RequestErrorCause.Connection, stack.remote().unlinkDevice("t").errorCause)
        }
    }
}
