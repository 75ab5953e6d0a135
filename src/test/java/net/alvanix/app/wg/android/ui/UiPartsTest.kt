package net.alvanix.app.wg.android.ui

import android.app.Application
import android.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.ui.utils.bytesToHumanReadableSize
import net.alvanix.app.wg.android.ui.utils.toTimeSpan_HHMMSS
import net.alvanix.app.wg.android.ui.widget.ToggleSwitch
import net.alvanix.app.wg.android.ui.widget.TvCardView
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
    fun tvCardShowsUpInItsDrawableState() {
        val card = TvCardView(context)
        card.isUp = true
        card.refreshDrawableState()
        assertTrue(card.drawableState.contains(R.attr.state_up))
        card.isUp = false
        card.refreshDrawableState()
        assertFalse(card.drawableState.contains(R.attr.state_up))
    }

    @Test
    fun formats() {
        assertEquals("01:02:03", 3_723_000L.toTimeSpan_HHMMSS())
        assertEquals("1.50 MB", 1_500_000L.bytesToHumanReadableSize(context))
    }

    @Test
    fun flutterMainActivityOpensOnTheStandIn() {
        val activity = Robolectric.buildActivity(net.alvanix.app.wg.android.MainActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
    }
}
