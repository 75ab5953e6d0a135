/*
 * Moves three values from the old "settings" preferences store into the current Preferences as a
 * DataStore migration. DataStore calls shouldMigrate, then migrate to produce the merged data, and
 * after success cleanUp, which empties the old store. Keys absent from the old store leave the
 * current values as they are.
 */
package net.alvanix.app.wg.android.utils.data_store.migrations

import android.content.Context

import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile

import kotlinx.coroutines.flow.firstOrNull

import net.alvanix.app.wg.android.data.common.preferences.StoreKeys
import net.alvanix.app.wg.android.utils.data_store.safeData

class AwgSettingsStoreMigration(
    private val context: Context,
) : DataMigration<Preferences> {
    // Old settings DataStore the values are moved from
    private val settingsPreferences: DataStore<Preferences> by lazy {
        PreferenceDataStoreFactory.create(
            produceFile = { context.preferencesDataStoreFile("settings") },
        )
    }

    // Runs only while the old store's file exists, so a fresh install never opens it.
    override suspend fun shouldMigrate(currentData: Preferences) =
        context.preferencesDataStoreFile("settings").exists()

    override suspend fun migrate(currentData: Preferences): Preferences {
        // If the old store's flow ends without emitting, currentData is returned unchanged.
        val oldPreferences = settingsPreferences.safeData().firstOrNull() ?: return currentData

        // The mutable copy keeps every key already in currentData.
        val newPreferences = currentData.toMutablePreferences()

        // When both stores hold a value, the old one overwrites the current one.
        oldPreferences[stringPreferencesKey("protocol")]?.let {
            newPreferences[StoreKeys.SelectedProtocol] = it
        }

        // Only the first of the enabled configs becomes the active tunnel.
        oldPreferences[stringSetPreferencesKey("enabled_configs")]
            ?.takeIf { it.isNotEmpty() }
            ?.let { newPreferences[StoreKeys.ActiveTunnelId] = it.first() }

        oldPreferences[stringPreferencesKey("last_used_tunnel")]?.let {
            newPreferences[StoreKeys.LastTunnelId] = it
        }

        return newPreferences
    }

    override suspend fun cleanUp() {
        // Emptying the old store means later runs find none of the three keys and leave
        // currentData as is.
        settingsPreferences.edit { it.clear() }
    }
}
