package net.alvanix.app.wg.android.utils.data_store.migrations

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.alvanix.app.wg.android.data.StandInStack
import net.alvanix.app.wg.android.data.common.preferences.StoreKeys
import net.alvanix.app.wg.android.utils.data_store.DataStoresModuleLambda
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MigrationsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // Writes an old store, then closes it so the migration can open its file.
    private suspend fun writeOld(name: String, edit: (MutablePreferences) -> Unit) {
        val job = Job()
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + job)) {
            context.preferencesDataStoreFile(name)
        }.edit(edit)
        job.cancelAndJoin()
    }

    @Test
    fun oldTokenAndSettingsMoveIntoTheCurrentStores() = runBlocking {
        writeOld("token") { it[stringPreferencesKey("token")] = "old-token" }
        writeOld("settings") {
            it[stringPreferencesKey("protocol")] = "vless"
            it[stringSetPreferencesKey("enabled_configs")] = setOf("fi Loopback FI@vless")
            it[stringPreferencesKey("last_used_tunnel")] = "nl Loopback NL@awg"
        }
        StandInStack().use { stack ->
            assertEquals("old-token", stack.tokenStore(TokenStoreMigration(context)).data.first())
            val prefs = PreferenceDataStoreFactory.create(
                migrations = listOf(AwgSettingsStoreMigration(context)),
                scope = stack.scope,
                produceFile = DataStoresModuleLambda(context, 0),
            ).data.first()
            assertEquals("vless", prefs[StoreKeys.SelectedProtocol])
            assertEquals("fi Loopback FI@vless", prefs[StoreKeys.ActiveTunnelId])
            assertEquals("nl Loopback NL@awg", prefs[StoreKeys.LastTunnelId])
        }
        // The old stores were emptied
        assertEquals(0L, context.preferencesDataStoreFile("token").length())
        assertEquals(0L, context.preferencesDataStoreFile("settings").length())
    }
}
