/*
 * Re-runs tunnel startup on the controller for each startup update after the first, passing along
 * that update's config and network type. The start timestamp lives in a Ref shared with whoever
 * created the collector, so a reset made here on a retry is seen by the creator and by later
 * emissions.
 */
package net.alvanix.app.wg.android.backend.controller

import android.os.SystemClock
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs

/**
 * Brings the tunnel up again for every non-initial startup update,
 * refreshing the start timestamp on retries.
 */
private class BackendControllerImplTunnelUpCollector(
    private val upTs: Ref.LongRef,
    private val backend: BackendControllerImpl,
    private val tunnel: Tunnel,
    private val configs: TunnelConfigs,
    private val handleInitFailure: Boolean
) : FlowCollector<BackendControllerImpl.StartupData> {
    override suspend fun emit(value: BackendControllerImpl.StartupData) {
        if (!value.initial) {
            if (value.retry) {
                // A retry restarts the clock, so the time passed below counts from this attempt
                // rather than the first one.
                upTs.element = SystemClock.elapsedRealtime()
            }
            backend.setTunnelUpInternal(
                tunnel,
                configs,
                handleInitFailure,
                value.config,
                false,
                upTs.element,
                value.networkType
            )
        }
    }
}
