/*
 * Runs backend setup asynchronously in the given scope: it prepares assets, initializes the
 * Libv2ray core environment and only then creates the core. The Deferred reports whether setup
 * succeeded.
 */
package net.alvanix.app.wg.android.backend.impl.vless

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

import libv2ray.Libv2ray

import timber.log.Timber

fun VlessBackend.launchInit(scope: CoroutineScope): Deferred<Boolean> {
    return scope.async {
        var result = false

        try {
            Timber.i("Init started")

            initAssets()

            val assetPath = userAssetPath()
            val deviceIdForXUDPBaseKey = getDeviceIdForXUDPBaseKey()

            Libv2ray.initCoreEnv(assetPath, deviceIdForXUDPBaseKey)

            core = V2RayCore(jsonMapper)

            Timber.i("Init finished")

            result = true
        } catch (e: Exception) {
            Timber.e(e, "Init failed")
        }

        return@async result
    }
}
