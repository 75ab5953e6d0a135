package net.alvanix.app.wg.android.data.model.authentication

/**
 * Pairs a token string with the linked device's info.
 */
data class LinkedDeviceData(
    val token:String,
    val info: LinkedDeviceInfo
)
