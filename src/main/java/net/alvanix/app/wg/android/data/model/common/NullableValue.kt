package net.alvanix.app.wg.android.data.model.common

/**
 * Holds a possibly null value inside a non-null wrapper.
 */
data class NullableValue<T>(
    val value: T?
)
