package net.alvanix.app.wg.android.utils.data_store

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import net.alvanix.app.wg.android.data.common.preferences.safeData as preferencesSafeData

/**
 * The same as data.common.preferences.safeData.
 */
fun DataStore<Preferences>.safeData() = preferencesSafeData()
