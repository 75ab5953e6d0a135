package net.alvanix.app.wg.android.core

import android.os.Looper
import androidx.fragment.app.Fragment
import java.time.Duration
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.core.tunnel.TunnelsController
import net.alvanix.app.wg.android.ui.fragments.mobile.authentication.MobileAuthenticationFragment
import net.alvanix.app.wg.android.ui.fragments.tv.authentication.TvAuthenticationFragment
import net.alvanix.app.wg.android.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import stubs.start.Device

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {

    /** Starts the app from the manifest in the given mode and returns the destination shown after the start. */
    private fun start(tv: Boolean): Fragment? {
        Device.setTv(tv)
        Device.installKeyStore()
        val app = RuntimeEnvironment.getApplication() as AlvaNixApp
        val component = app.generatedComponent() as DaggerAlvaNixApp_HiltComponents_SingletonC.SingletonCImpl
        assertSame(component.deviceDetectorProvider.get(), app.deviceDetector)
        assertSame(component.tunnelsControllerProvider.get(), app.tunnelsController)
        assertSame(component.themeHelperProvider.get(), app.themeHelper)
        assertEquals(tv, app.deviceDetector.isTv())
        // initialize() ran: it set the restore job
        val initJob = TunnelsController::class.java.getDeclaredField("initJob").apply { isAccessible = true }
        assertNotNull(initJob.get(app.tunnelsController))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var shown: Fragment? = null
        repeat(100) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shown = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
                .childFragmentManager.primaryNavigationFragment
        }
        return shown
    }

    @Test
    fun phoneStartShowsTheMobileAuthScreen() {
        assertTrue(start(tv = false) is MobileAuthenticationFragment)
    }

    @Test
    fun tvStartShowsTheTvAuthScreen() {
        assertTrue(start(tv = true) is TvAuthenticationFragment)
    }
}
