/*
 * Keeps the signed-in session on the device in two DataStores: a plain string store holds the
 * token, and a preferences store holds the authentication data and the linked-device info as JSON
 * strings. Reads are exposed as flows or one-shot suspend calls, and a missing key becomes an
 * empty string that jsonMapper decodes through its fallback block. The linked-device token and
 * info are always written, read and cleared as a pair, and the two stores are touched
 * concurrently. None of the methods needs to be called in any particular order.
 */
package net.alvanix.app.wg.android.data.repository.authentication.source.local

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import net.alvanix.app.wg.android.data.common.preferences.StoreKeys
import net.alvanix.app.wg.android.data.common.preferences.safeData
import net.alvanix.app.wg.android.data.model.authentication.AuthenticationData
import net.alvanix.app.wg.android.data.model.authentication.LinkedDeviceData
import net.alvanix.app.wg.android.data.model.authentication.LinkedDeviceInfo
import net.alvanix.app.wg.android.utils.json.JsonMapper

class AuthenticationLocalDataSource(
    private val tokenStore: DataStore<String>,
    private val preferencesStore: DataStore<Preferences>,
    private val jsonMapper: JsonMapper,
) {
    /**
     * distinctUntilChanged stops collectors from getting the same token twice in a row.
     */
    val token: Flow<String> =
        tokenStore.data
                .safeData { "" }
                .distinctUntilChanged()

    /**
     * A missing AuthData key is turned into an empty string, so absence and an empty stored value
     * take the same decoding path into the fallback block.
     */
    val authData: Flow<AuthenticationData> =
        preferencesStore.safeData()
                .map { preferences -> preferences[StoreKeys.AuthData] ?: "" }
                .map { json ->
                    jsonMapper.readValueSafe(
                        serializer = AuthenticationData.serializer(),
                        value = json
                    ) {
                        AuthenticationData.Null
                    }!!
                }
                .distinctUntilChanged()

    suspend fun clearAuthenticationCompoundData() {
        // coroutineScope suspends until both launches finish; if one throws, the other is
        // cancelled and the exception propagates to the caller.
        coroutineScope {

            launch {
                tokenStore.updateData { "" }
            }

            launch {
                preferencesStore.edit { preferences ->
                    preferences.remove(StoreKeys.LinkedDeviceInfo)
                    preferences.remove(StoreKeys.AuthData)
                }
            }
        }
    }

    // Returns null when no token is stored.
    suspend fun getLinkedDeviceData(): LinkedDeviceData? = coroutineScope {

        // Both reads run concurrently, and firstOrNull takes only the current value, so neither
        // flow keeps being collected.
        val tokenJob = async { token.firstOrNull() }

        val infoJob = async {
            preferencesStore.safeData()
                    .map { preferences -> preferences[StoreKeys.LinkedDeviceInfo] ?: "" }
                    .map { json ->
                        jsonMapper.readValueSafe(
                            serializer = LinkedDeviceInfo.serializer(),
                            value = json
                        ) {
                            LinkedDeviceInfo.Null
                        }!!
                    }
                    .distinctUntilChanged()
                    .firstOrNull()
        }

        // firstOrNull gives null if a flow completes without emitting; both cases fall back to
        // empty values here.
        val token = tokenJob.await() ?: ""
        val info = infoJob.await() ?: LinkedDeviceInfo.Null

        val data = LinkedDeviceData(
            token = token,
            info = info,
        )

        // Only the token decides the result: with a stored info but an empty token, the call
        // returns null.
        if (token.isNotEmpty()) {
            data
        } else {
            null
        }
    }

    suspend fun saveAuthenticationData(data: AuthenticationData) {

        // Serializing inside edit keeps the write in a single transaction; whatever
        // writeValueAsStringSafe returns, including its empty fallback, is stored.
        preferencesStore.edit { preferences ->

            val serialized = jsonMapper.writeValueAsStringSafe(
                serializer = AuthenticationData.serializer(),
                value = data
            ) { "" }

            preferences[StoreKeys.AuthData] = serialized
        }
    }

    /**
     * The token and the info are written concurrently to their separate stores, matching how
     * getLinkedDeviceData reads them.
     */
    suspend fun saveLinkedDeviceData(data: LinkedDeviceData) {
        coroutineScope {

            launch {
                tokenStore.updateData {
                    data.token
                }
            }

            launch {
                preferencesStore.edit { preferences ->

                    val serialized = jsonMapper.writeValueAsStringSafe(
                        serializer = LinkedDeviceInfo.serializer(),
                        value = data.info
                    ) { "" }

                    preferences[StoreKeys.LinkedDeviceInfo] = serialized
                }
            }
        }
    }
}
