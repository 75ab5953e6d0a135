/*
 * Hosts the app's navigation. onCreate sets the layout and locks non-TV devices to portrait when a
 * resource flag asks for it. It picks the TV or mobile navigation graph from DeviceDetector, and
 * on Android 13 and later asks for notification permission if it is missing. Hilt injects
 * deviceDetector during super.onCreate, so it is ready when read below.
 */
package net.alvanix.app.wg.android.ui.main

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.core.DeviceDetector
import net.alvanix.app.wg.android.databinding.AMainBinding

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = AMainBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // TVs are never locked. On other devices the lock_portrait_orientation boolean resource
        // decides, so the choice can vary by resource qualifier.
        if (!deviceDetector.isTv() && resources.getBoolean(R.bool.lock_portrait_orientation)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val navController =
            (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
                .navController

        // The graph must be set before any navigation happens, and it follows the same isTv check
        // used for orientation.
        navController.setGraph(
            if (deviceDetector.isTv()) R.navigation.tv
            else R.navigation.mobile
        )

        // POST_NOTIFICATIONS only exists from API 33 (TIRAMISU), so older devices never see the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    @Inject
    lateinit var deviceDetector: DeviceDetector
}
