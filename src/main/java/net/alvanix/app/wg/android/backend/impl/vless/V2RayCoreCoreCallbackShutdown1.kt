/*
 * Runs the VLESS backend's shutdown hook on that backend's own dispatcher, taking the backend from
 * the builder's type.
 */
package net.alvanix.app.wg.android.backend.impl.vless

import kotlinx.coroutines.withContext
import okhttp3.MultipartBody

class V2RayCoreCoreCallbackShutdown1(
        private val builder: MultipartBody.Builder
) {

     suspend fun invoke() {
        (builder.type as Callback?)?.let { callback ->
            val backend = callback as VlessBackend
            // withContext suspends until onShutdown finishes, so invoke returns only after
            // shutdown has run.
            withContext(backend.dispatcher) {
                backend.onShutdown()
            }
        }
    }
}
