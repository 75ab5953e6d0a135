/*
 * Reports whether the device is in television UI mode; isMobile and isTv derive from that value.
 */
package net.alvanix.app.wg.android.utils.device

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

class DeviceDetector(
    private val context: Context,
) {
    private val uiModeManager: UiModeManager by lazy {
        context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    }

    /**
     * Computed on first access and cached, so later UI mode changes are not reflected.
     */
    val isAndroidTV: Boolean by lazy {
        uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    val isMobile: Boolean
        get() = !isAndroidTV

    fun isTv() = isAndroidTV
}
