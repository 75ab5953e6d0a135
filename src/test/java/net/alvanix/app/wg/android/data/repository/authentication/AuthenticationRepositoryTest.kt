package net.alvanix.app.wg.android.data.repository.authentication

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.alvanix.app.wg.android.data.StandInStack
import net.alvanix.app.wg.android.data.model.common.RequestErrorCause
import net.alvanix.app.wg.android.data.repository.authentication.AuthenticationRepository.InternalAuthenticationState
import net.alvanix.app.wg.android.model.dto.LinkDeviceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthenticationRepositoryTest {

    @Test
    fun linkPollAndClear() = runBlocking {
        StandInStack().use { stack ->
            val repo = stack.authRepository()
            assertEquals(InternalAuthenticationState.Initial, repo.authState.first())

            val linked = repo.getLinkedDeviceData()
            assertTrue(linked.isSuccessful)
            val token = linked.data!!.token
            assertEquals(token, repo.getAuthToken())
            assertEquals(linked.data!!.info.pin, stack.server.devices()[token])
            // The device is not linked to a customer yet: polling gives invalid data
            assertFalse(repo.getAuthenticationData(true).data!!.isValid)
            assertEquals(InternalAuthenticationState.Linked, repo.authState.first { it != InternalAuthenticationState.Initial })

            assertTrue(stack.server.link(linked.data!!.info.pin, 7, "Ann", 42, false, false))
            val auth = repo.getAuthenticationData(true)
            assertEquals("Ann", auth.data!!.customer.firstName)
            assertEquals("42", auth.data!!.subscriptionId)
            assertEquals(InternalAuthenticationState.Authenticated, repo.authState.first { it == InternalAuthenticationState.Authenticated })
            assertEquals("Ann", repo.localDataSource.authData.first().customer.firstName)
            // A second link call answers from the store
            assertEquals(token, repo.getLinkedDeviceData().data!!.token)

            assertTrue(repo.clearAuthentication(false).isSuccessful)
            assertEquals(null, repo.getAuthToken())
            assertEquals(InternalAuthenticationState.Initial, repo.authState.first { it == InternalAuthenticationState.Initial })
            val deadline = System.currentTimeMillis() + 5000
            while (!stack.server.isDeviceDeleted(token) && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertTrue(stack.server.isDeviceDeleted(token))
        }
    }

    @Test
    fun requestMapsEachErrorCause() = runBlocking {
        StandInStack().use { stack ->
            val remote = stack.remote()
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
