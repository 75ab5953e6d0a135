package net.alvanix.app.wg.android.utils.data_store.migrations

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

class TokenStoreMigration(
    val context: Context,
) {
    // Token DataStore
    private val tokenPreferences: DataStore<Preferences> by lazy {
        // The store file is only opened on first access of this property.
        PreferenceDataStoreFactory.create(
            produceFile = { context.preferencesDataStoreFile("token") },
        )
    }
}
