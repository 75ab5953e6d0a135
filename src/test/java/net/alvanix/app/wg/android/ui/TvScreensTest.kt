package net.alvanix.app.wg.android.ui

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.ui.fragments.tv.authentication.TvAuthenticationFragment
import net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list.TvTunnelListFragment
import net.alvanix.app.wg.android.ui.widget.ToggleSwitch
import net.alvanix.app.wg.android.ui.widget.TvCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TvScreensTest : ScreensTestBase() {
    private fun card(i: Int) = row(i) as TvCardView

    private fun stats(i: Int) = card(i).findViewById<TextView>(R.id.tunnel_stats).text.toString()

    @Test
    fun tvScreens() {
        startLinked(tv = true)
        assertTrue(screen() is TvTunnelListFragment)
        assertEquals("Anna #42", text(R.id.menu_auth_info))
        activity.findViewById<TextView>(R.id.menu_update).performClick()
        assertTrue(until { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.common_msg_refreshing) && content() })

        // a card click connects (after consent): the card is up and shows the running tunnel's statistics
        card(0).performClick()
        consent()
        assertTrue(until { card(0).isUp && stats(0).matches(Regex("(?s)\\d\\d:\\d\\d:\\d\\d.*")) })
        assertTrue(card(0).drawableState.contains(R.attr.state_up))
        assertEquals("", stats(1))
        // clicking the running tunnel's card disconnects it
        card(0).performClick()
        assertTrue(until { !card(0).isUp })

        // the switch: the other version's library needs a restart, the loaded one only a reload
        val switch = activity.findViewById<ToggleSwitch>(R.id.menu_protocol_version_toggle)
        val legacy = switch.isChecked
        switch.performClick()
        assertTrue(until { restarts.isNotEmpty() && switch.isChecked != legacy })
        switch.performClick()
        assertTrue(until { switch.isChecked == legacy && content() })
        assertEquals(1, restarts.size)

        listFlipperStates()

        activity.findViewById<TextView>(R.id.menu_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(until { screen() is TvAuthenticationFragment })
    }
}
