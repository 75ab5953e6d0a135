/*
 * Writes the active tunnel id in its string form under ActiveTunnelId. A null id is stored as an
 * empty string rather than removing the key.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local

import androidx.datastore.preferences.core.MutablePreferences
import net.alvanix.app.wg.android.data.common.preferences.StoreKeys
import net.alvanix.app.wg.android.data.model.common.TunnelId

internal class SetActiveTunnelIdEdit(
    private val tunnelId: TunnelId?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[StoreKeys.ActiveTunnelId] = tunnelId?.toString() ?: ""
    }
}
