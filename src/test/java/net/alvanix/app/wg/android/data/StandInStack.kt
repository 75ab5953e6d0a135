package net.alvanix.app.wg.android.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import net.alvanix.app.wg.android.api.core.ApiService
import net.alvanix.app.wg.android.api.http.ApiAuthenticationInterceptor
import net.alvanix.app.wg.android.api.utils.http.EntryPointInterceptor
import net.alvanix.app.wg.android.data.repository.authentication.AuthenticationRepository
import net.alvanix.app.wg.android.data.repository.authentication.source.local.AuthenticationLocalDataSource
import net.alvanix.app.wg.android.data.repository.authentication.source.remote.AuthenticationRemoteDataSource
import net.alvanix.app.wg.android.data.repository.entrypoint.EntryPointRepository
import net.alvanix.app.wg.android.data.repository.entrypoint.source.local.EntryPointsLocalDataSource
import net.alvanix.app.wg.android.data.repository.entrypoint.source.remote.EntryPointsRemoteDataSource
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.http.TimeoutInterceptor
import net.alvanix.app.wg.android.utils.json.JsonMapper
import net.alvanix.app.wg.android.utils.network.ConnectivityTracker
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import retrofit2.Retrofit
import stubs.server.ApiStandInServer

/** The data layer wired as the component does, against the stand-in server on loopback. */
class StandInStack(online: Boolean = true, vararg dotPorts: Int) : AutoCloseable {
    val context: Context = RuntimeEnvironment.getApplication()
    val server = ApiStandInServer(0, 0)
    /**
     * Because the first dispatcher is unconfined, work started on it runs on the calling thread
     * until its first suspension.
     */
    val dispatchers = AppDispatchers(Dispatchers.Unconfined, Dispatchers.IO, Dispatchers.Default)
    // As the component's (branch 9)
    val json = Json {
        encodeDefaults = true; ignoreUnknownKeys = true; isLenient = true; allowStructuredMapKeys = true; prettyPrint = true
    }
    val jsonMapper = JsonMapper(json, dispatchers)
    val connectivity: ConnectivityTracker
    val entryPoints: EntryPointsRemoteDataSource
    val entryPointRepository: EntryPointRepository
    val client: OkHttpClient
    val api: ApiService
    // The stores' scope: cancelling it in close() frees their files for the next stack.
    val scope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Lazy, so the preferences file is opened only by tests that touch it.
     */
    val prefs by lazy { PreferenceDataStoreFactory.create(scope = scope) { context.preferencesDataStoreFile("app_data_store") } }

    init {
        val ports = if (dotPorts.isEmpty()) intArrayOf(server.dotPort()) else dotPorts
        System.setProperty("alvanix.dot.servers", ports.joinToString(",") { "127.0.0.1:$it" })
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // Offline leaves the capabilities empty, so the active network reports neither internet
        // nor any transport.
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The capabilities are set on the active network before the tracker is built, so the
        // tracker sees this state from the start.
        connectivity = ConnectivityTracker(context)
        entryPoints = EntryPointsRemoteDataSource(dispatchers, connectivity)
        // The repository gets the bare client with only the timeout interceptor. The API client is
        // derived from it, and newBuilder shares its connection pool and dispatcher.
        val base = OkHttpClient.Builder().addInterceptor(TimeoutInterceptor()).build()
        entryPointRepository = EntryPointRepository(EntryPointsLocalDataSource(), entryPoints, connectivity, base, dispatchers)
        // The entry-point interceptor runs before the authentication one. Until an entry point is
        // resolved, it makes calls fail with IOException, as EntryPointRepositoryTest shows.
        client = base.newBuilder().addInterceptor(EntryPointInterceptor(entryPointRepository))
            .addInterceptor(ApiAuthenticationInterceptor.INSTANCE).build()
        // The host {entry_point} is a placeholder that EntryPointInterceptor replaces with the
        // resolved point on each request.
        api = Retrofit.Builder().baseUrl("https://{entry_point}/api/").client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build().create(ApiService::class.java)
    }

    /**
     * The entry point repository is assigned as a property after construction rather than passed
     * to the constructor.
     */
    fun remote() = AuthenticationRemoteDataSource(api, context, "1.0").also { it.entryPointRepository = entryPointRepository }

    fun authRepository() = AuthenticationRepository(AuthenticationLocalDataSource(tokenStore(), prefs, jsonMapper), remote())

    /**
     * A null migration gives an empty list, so the store opens without migrations. Every call
     * creates a new DataStore on the token_store file under the shared scope.
     */
    fun tokenStore(migration: androidx.datastore.core.DataMigration<String>? = null) = DataStoreFactory.create(
        PlainStringSerializer, migrations = listOfNotNull(migration), scope = scope,
    ) { context.preferencesDataStoreFile("token_store") }

    override fun close() {
        server.stop()
        scope.cancel()
        System.clearProperty("alvanix.dot.servers")
    }

    /** The token store's serializer without the key store (encryption is tested with the model). */
    object PlainStringSerializer : Serializer<String> {
        override val defaultValue = ""
        /**
         * Bytes are decoded and encoded as UTF-8, so the file holds the token text unchanged.
         */
        override suspend fun readFrom(input: InputStream) = input.readBytes().decodeToString()
        override suspend fun writeTo(t: String, output: OutputStream) = output.write(t.encodeToByteArray())
    }
}
