/*
 * Wraps one libv2ray controller. startCoreLoop serializes the config to JSON, starts the loop and
 * remembers the callback. The controller's shutdown event is then relayed to that callback on the
 * callback's own coroutine scope, while statistics and the running flag are read straight from the
 * controller.
 */
package net.alvanix.app.wg.android.backend.impl.vless

import kotlinx.coroutines.launch
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import net.alvanix.app.wg.android.backend.impl.vless.model.V2rayConfig
import net.alvanix.app.wg.android.utils.json.JsonMapper
import timber.log.Timber

/**
 * The libv2ray core controller: starts the core with a config's JSON and hands the core's shutdown
 * to the callback of the running config.
 */
class V2RayCore(private val jsonMapper: JsonMapper) {

    /**
     * Replaced on each start, so the shutdown handler always reaches the callback of the config
     * started last.
     */
    private var callback: Callback? = null

    private val controller: CoreController = Libv2ray.newCoreController(object : CoreCallbackHandler {
        override fun startup() = 0L

        // Called whenever the core stops, also on stopCoreLoop; the backend decides whether that is
        // a failure.
        override fun shutdown(): Long {
            (callback as? VlessBackend)?.let { backend -> backend.scope.launch { backend.onShutdown() } }
            // Only a VlessBackend callback is told. The work is launched on its scope, so
            // onShutdown runs on the backend's one-at-a-time dispatcher and this handler returns
            // at once.
            return 0L
        }

        override fun onEmitStatus(code: Long, status: String?): Long {
            Timber.i("Core status $code: $status")
            return 0L
        }
    })

    val isRunning get() = controller.isRunning

    suspend fun startCoreLoop(config: V2rayConfig, callback: Callback): Boolean {
        this.callback = callback
        controller.startLoop(jsonMapper.writeValueAsString(config, V2rayConfig.serializer()))
        // The caller gets isRunning read after startLoop, so a config the core does not run shows
        // up here as false.
        return controller.isRunning
    }

    fun stopCoreLoop() {
        // Guarded so that a second stop, or a stop before any start, does nothing.
        if (controller.isRunning) controller.stopLoop()
    }

    /**
     * Bytes of the outbound with this tag in direction "uplink" or "downlink" since the last query.
     */
    fun queryStats(tag: String, direction: String) = controller.queryStats(tag, direction)
}
