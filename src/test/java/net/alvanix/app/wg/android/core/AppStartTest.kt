/*
 * Boots the application under Robolectric and checks three things: Hilt injected the singleton
 * instances into it, startup changed the night mode, and the tunnels controller answers after
 * initialization.
 */
package net.alvanix.app.wg.android.core

import androidx.appcompat.app.AppCompatDelegate
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import stubs.start.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {

    @Test
    fun appStart() {
        // The mode is set to follow the system first, so reaching MODE_NIGHT_YES below shows that
        // the start itself changed it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // With lazy loading the application is only created on getApplication, so these device
        // stubs must be in place before that call.
        Device.setTv(false)
        Device.installKeyStore()
        // the host creates the application the manifest names
        val app = RuntimeEnvironment.getApplication() as AlvaNixApp
        val component = app.generatedComponent() as DaggerAlvaNixApp_HiltComponents_SingletonC.SingletonCImpl
        assertSame(component.deviceDetectorProvider.get(), app.deviceDetector)
        assertSame(component.tunnelsControllerProvider.get(), app.tunnelsController)
        assertSame(component.themeHelperProvider.get(), app.themeHelper)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // initialize() ran: the tunnel calls, which wait for its restore, answer
        assertTrue(runBlocking { withTimeout(10_000) { app.tunnelsController.setTunnelDown() } }.isSuccessful)
    }
}
