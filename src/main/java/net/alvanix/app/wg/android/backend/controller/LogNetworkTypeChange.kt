/*
 * Writes an info-level log entry naming the new network type through Timber.
 */
package net.alvanix.app.wg.android.backend.controller

import net.alvanix.app.wg.android.data.model.network.NetworkType

import timber.log.Timber

suspend fun logNetworkTypeChange(
    networkType: NetworkType,
) {
    Timber.i("Network type has been changed: $networkType")
}
