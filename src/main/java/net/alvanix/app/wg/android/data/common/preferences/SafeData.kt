/*
 * Keeps preference reads from failing on an unreadable store by swapping an IOException for a
 * fallback value.
 */
package net.alvanix.app.wg.android.data.common.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/**
 * The store's data; a read failure (IOException) gives empty preferences, other errors pass on.
 */
fun DataStore<Preferences>.safeData(): Flow<Preferences> = data.safeData { emptyPreferences() }

/**
 * This flow with a read failure (IOException) turned into the default; other errors pass on.
 */
fun <T> Flow<T>.safeData(default: () -> T): Flow<T> = catch {
    // catch only sees upstream errors. After the fallback is emitted the flow completes, so no
    // later values follow it.
    if (it is IOException) emit(default()) else throw it
}
