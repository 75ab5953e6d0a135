package net.alvanix.app.wg.android.utils.data_store.migrations

import android.content.Context

import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile

import kotlinx.coroutines.flow.firstOrNull

import net.alvanix.app.wg.android.utils.data_store.safeData

/**
 * Moves the token of the old "token" preferences store into the token store.
 */
class TokenStoreMigration(
    val context: Context,
) : DataMigration<String> {
    // Token DataStore
    private val tokenPreferences: DataStore<Preferences> by lazy {
        // The store file is only opened on first access of this property.
        PreferenceDataStoreFactory.create(
            produceFile = { context.preferencesDataStoreFile("token") },
        )
    }

    // A token already in the new store wins; the old store is opened only when its file exists.
    override suspend fun shouldMigrate(currentData: String) =
        currentData.isEmpty() && context.preferencesDataStoreFile("token").exists()

    override suspend fun migrate(currentData: String): String =
        tokenPreferences.safeData().firstOrNull()?.get(stringPreferencesKey("token")) ?: currentData

    override suspend fun cleanUp() {
        tokenPreferences.edit { it.clear() }
    }
}
