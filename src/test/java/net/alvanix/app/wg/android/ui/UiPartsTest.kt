package net.alvanix.app.wg.android.ui

import android.app.Application
import android.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.ui.widget.ToggleSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UiPartsTest {
    private val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme)

    @Test
    fun toggleSwitchOnlyAsksAndMovesWhenConfirmed() {
        val toggle = ToggleSwitch(context)
        val asked = mutableListOf<Boolean>()
        toggle.listener = ToggleSwitch.OnCheckedChangeListener { asked += it }
        toggle.performClick()
        assertEquals(listOf(true), asked)
        assertFalse(toggle.isChecked)
        toggle.setCheckedInternal(true)
        assertTrue(toggle.isChecked)
        toggle.isEnabled = false
        toggle.performClick()
        assertEquals(listOf(true), asked)
    }

    @Test
    fun flutterMainActivityOpensOnTheStandIn() {
        val activity = Robolectric.buildActivity(net.alvanix.app.wg.android.MainActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
    }
}
