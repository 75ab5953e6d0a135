/*
 * Function object returning null, passed as readValueSafe's default.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

internal object ReadValueSafeNullDefault : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
