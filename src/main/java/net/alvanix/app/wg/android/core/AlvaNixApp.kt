/*
 * Sets up the application process at launch: Hilt injects the device detector, tunnel controller
 * and theme helper, then onCreate applies the theme, configures logging and starts tunnel
 * management, in that order.
 */
package net.alvanix.app.wg.android.core

import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.color.DynamicColors
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import net.alvanix.app.wg.android.core.tunnel.TunnelsController
import net.alvanix.app.wg.android.utils.theme.ThemeHelper
import timber.log.Timber

@HiltAndroidApp
class AlvaNixApp : Hilt_AlvaNixApp() {

    @Inject
    lateinit var deviceDetector: DeviceDetector

    @Inject
    lateinit var tunnelsController: TunnelsController

    @Inject
    lateinit var themeHelper: ThemeHelper

    override fun onCreate() {
        // Hilt's generated base injects the @Inject fields here, so this call must come before any
        // of them is used.
        super.onCreate()

        //theme helper
        applyTheme()

        //log
        initLog()

        tunnelsController.initialize()
    }

    private fun applyTheme() {
        DynamicColors.applyToActivitiesIfAvailable(this)
        // Dark mode is forced only on devices detected as mobile; elsewhere the default night mode
        // setting is left unchanged.
        if (deviceDetector.isMobile) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    private fun initLog() {
        Logger.addLogAdapter(object : AndroidLogAdapter() {
            override fun isLoggable(priority: Int, tag: String?): Boolean {
                return false
            }
        })
        val tree = object : Timber.DebugTree() {
            // Returning false means Timber never calls log, so no message of any priority reaches
            // Logger; the Logger adapter above also rejects every priority.
            override fun isLoggable(tag: String?, priority: Int): Boolean {
                return false
            }

            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                Logger.log(priority, tag, message, t)
            }
        }
        Timber.plant(tree)
    }
}
