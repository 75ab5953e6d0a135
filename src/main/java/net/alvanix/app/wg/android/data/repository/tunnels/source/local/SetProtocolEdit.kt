/*
 * Stores the chosen protocol by its id under SelectedProtocol, the key that selectedProtocolFlow
 * reads back and matches against Protocol.values.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local

import androidx.datastore.preferences.core.MutablePreferences
import net.alvanix.app.wg.android.data.common.preferences.StoreKeys
import net.alvanix.app.wg.android.data.model.common.Protocol

internal class SetProtocolEdit(
    private val protocol: Protocol,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[StoreKeys.SelectedProtocol] = protocol.id
    }
}
