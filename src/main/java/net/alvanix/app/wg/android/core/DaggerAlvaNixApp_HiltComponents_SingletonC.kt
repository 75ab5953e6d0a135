package net.alvanix.app.wg.android.core

import androidx.appcompat.view.menu.BaseMenuWrapper
import androidx.cardview.widget.`CardView$1`
import androidx.collection.internal.Lock
import androidx.datastore.core.`DataMigrationInitializer$Companion$getInitializer$1`
import androidx.datastore.core.DataStore
import androidx.datastore.core.SingleProcessDataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.navigation.internal.NavContext

import com.jakewharton.retrofit2.converter.kotlinx.serialization.Factory

import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponent
import dagger.internal.DoubleCheck
import dagger.internal.LazyClassKeyMap
import dagger.internal.MapBuilder
import dagger.internal.Provider

import java.lang.reflect.Proxy
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJobImpl
import kotlinx.coroutines.internal.MainDispatcherLoader
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonImpl

import net.alvanix.app.wg.android.api.core.ApiService
import net.alvanix.app.wg.android.api.http.ApiAuthenticationInterceptor
import net.alvanix.app.wg.android.api.utils.http.EntryPointInterceptor
import net.alvanix.app.wg.android.backend.base.BackendController
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl_AlvaNixService_GeneratedInjector
import net.alvanix.app.wg.android.backend.impl.BackendResolverImpl
import net.alvanix.app.wg.android.core.tunnel.TunnelsController
import net.alvanix.app.wg.android.data.repository.authentication.AuthenticationRepository
import net.alvanix.app.wg.android.data.repository.authentication.source.local.AuthenticationLocalDataSource
import net.alvanix.app.wg.android.data.repository.authentication.source.remote.AuthenticationRemoteDataSource
import net.alvanix.app.wg.android.data.repository.entrypoint.EntryPointRepository
import net.alvanix.app.wg.android.data.repository.entrypoint.source.local.EntryPointsLocalDataSource
import net.alvanix.app.wg.android.data.repository.entrypoint.source.remote.EntryPointsRemoteDataSource
import net.alvanix.app.wg.android.data.repository.tunnels.TunnelsRepository
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.TunnelsLocalDataSource
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.comparator.TunnelComparator
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.files.FilesTunnelsDataStore
import net.alvanix.app.wg.android.data.repository.tunnels.source.remote.TunnelsRemoteDataSource
import net.alvanix.app.wg.android.ui.fragments.base.BaseViewModel
import net.alvanix.app.wg.android.ui.fragments.base.authenticated.AuthenticatedViewModel
import net.alvanix.app.wg.android.ui.fragments.mobile.authentication.MobileAuthenticationFragment_GeneratedInjector
import net.alvanix.app.wg.android.ui.fragments.mobile.authentication.MobileAuthenticationViewModel
import net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list.MobileTunnelListFragment_GeneratedInjector
import net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list.MobileTunnelListViewModel
import net.alvanix.app.wg.android.ui.fragments.tv.authentication.TvAuthenticationFragment_GeneratedInjector
import net.alvanix.app.wg.android.ui.fragments.tv.authentication.TvAuthenticationViewModel
import net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list.TvTunnelListFragment_GeneratedInjector
import net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list.TvTunnelListViewModel
import net.alvanix.app.wg.android.ui.main.MainActivity_GeneratedInjector
import net.alvanix.app.wg.android.ui.quick_tile.QuickTileService_GeneratedInjector
import net.alvanix.app.wg.android.ui.quick_tile.TunnelToggleActivity_GeneratedInjector
import net.alvanix.app.wg.android.utils.app.AppRestarter
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.crypto.store.SecuredStringStoreSerializer
import net.alvanix.app.wg.android.utils.data_store.`DataStoresModule$$ExternalSyntheticLambda0`
import net.alvanix.app.wg.android.utils.data_store.migrations.TokenStoreMigration
import net.alvanix.app.wg.android.utils.http.TimeoutInterceptor
import net.alvanix.app.wg.android.utils.json.JsonMapper
import net.alvanix.app.wg.android.utils.network.ConnectivityTracker
import net.alvanix.app.wg.android.utils.parser.TunnelConfigParser
import net.alvanix.app.wg.android.utils.parser.TunnelConfigSerializer
import net.alvanix.app.wg.android.utils.theme.ThemeHelper

import okhttp3.ConnectionPool
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.internal.checkDuration
import okhttp3.internal.http2.`ErrorCode$EnumUnboxingLocalUtility`
import okhttp3.logging.HttpLoggingInterceptor

import okio.ByteString

import retrofit2.BuiltInConverters
import retrofit2.CallAdapter
import retrofit2.CompletableFutureCallAdapterFactory
import retrofit2.Converter
import retrofit2.DefaultCallAdapterFactory
import retrofit2.OptionalConverterFactory
import retrofit2.Platform
import retrofit2.Retrofit
import retrofit2.`Retrofit$1`

class DaggerAlvaNixApp_HiltComponents_SingletonC {
    class ActivityCImpl(
        @JvmField val singletonCImpl: SingletonCImpl,
        @JvmField val activityRetainedCImpl: ActivityRetainedCImpl
    ) : DefaultViewModelFactories.ActivityEntryPoint,
        FragmentComponentManager.FragmentComponentBuilderEntryPoint, GeneratedComponent,
        MainActivity_GeneratedInjector, TunnelToggleActivity_GeneratedInjector {
        @JvmField val activityCImpl: ActivityCImpl = this

        override fun getHiltInternalFactoryFactory(): `CardView$1` {
            // Class names of the view models that Hilt can create
            val builder = MapBuilder<String, Boolean>(0)
            val contributions = builder.contributions
            // The keys are fully qualified class names. Renaming or moving one of these view
            // models requires changing its string here too, or Hilt will not create it through
            // this factory.
            contributions["net.alvanix.app.wg.android.ui.fragments.base.authenticated.AuthenticatedViewModel"] = true
            contributions["net.alvanix.app.wg.android.ui.fragments.mobile.authentication.MobileAuthenticationViewModel"] = true
            contributions["net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list.MobileTunnelListViewModel"] = true
            contributions["net.alvanix.app.wg.android.ui.fragments.tv.authentication.TvAuthenticationViewModel"] = true
            contributions["net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list.TvTunnelListViewModel"] = true
            // The map is made read-only. With no entries, the shared empty map is used instead.
            val keys: Map<String, Boolean> =
                if (contributions.isEmpty()) Collections.emptyMap() else Collections.unmodifiableMap(contributions)
            val viewModelKeys = LazyClassKeyMap(keys)
            val viewModelComponentBuilder = `CardView$1`(25, singletonCImpl, activityRetainedCImpl)
            return `CardView$1`(23, viewModelKeys, viewModelComponentBuilder)
        }
    }

    class ActivityRetainedCImpl(
        @JvmField val singletonCImpl: SingletonCImpl
    ) : ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        ActivityRetainedComponentManager.ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
        @JvmField val activityRetainedCImpl: ActivityRetainedCImpl = this

        /**
         * DoubleCheck keeps the first result, so each ActivityRetainedCImpl hands out a single
         * RetainedLifecycleImpl.
         */
        @JvmField val provideActivityRetainedLifecycleProvider: Provider<*> =
            DoubleCheck.provider(SwitchingProvider())

        class SwitchingProvider : Provider<Any> {
            override fun get(): Any {
                return RetainedLifecycleImpl()
            }
        }
    }

    class FragmentCImpl(
        @JvmField val activityCImpl: ActivityCImpl
    ) : DefaultViewModelFactories.FragmentEntryPoint, GeneratedComponent,
        MobileAuthenticationFragment_GeneratedInjector,
        MobileTunnelListFragment_GeneratedInjector,
        TvAuthenticationFragment_GeneratedInjector,
        TvTunnelListFragment_GeneratedInjector

    class ServiceCImpl(
        @JvmField val singletonCImpl: SingletonCImpl
    ) : GeneratedComponent,
        BackendControllerImpl_AlvaNixService_GeneratedInjector,
        QuickTileService_GeneratedInjector

    class SingletonCImpl(
        @JvmField val applicationContextModule: NavContext
    ) : FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        ActivityRetainedComponentManager.ActivityRetainedComponentBuilderEntryPoint,
        ServiceComponentManager.ServiceComponentBuilderEntryPoint, GeneratedComponent,
        AlvaNixApp_GeneratedInjector {
        @JvmField val singletonCImpl: SingletonCImpl = this
        @JvmField val themeHelperProvider: Provider<*>
        @JvmField val provideDispatchersProvider: Provider<*>
        @JvmField val securedStringStoreSerializerProvider: Provider<*>
        @JvmField val provideTokenDataStoreProvider: Provider<*>
        @JvmField val providePreferencesDataStoreProvider: Provider<*>
        @JvmField val provideSerializationJsonProvider: Provider<*>
        @JvmField val jsonMapperProvider: Provider<*>
        @JvmField val authenticationLocalDataSourceProvider: Provider<*>
        @JvmField val timeoutInterceptorProvider: Provider<*>
        @JvmField val provideBaseHttpClientProvider: Provider<*>
        @JvmField val entryPointsLocalDataSourceProvider: Provider<*>
        @JvmField val connectivityTrackerProvider: Provider<*>
        @JvmField val entryPointsRemoteDataSourceProvider: Provider<*>
        @JvmField val entryPointRepositoryProvider: Provider<*>
        @JvmField val entryPointInterceptorProvider: Provider<*>
        @JvmField val provideApiHttpClientProvider: Provider<*>
        @JvmField val provideJsonConverterProvider: Provider<*>
        @JvmField val provideApiServiceProvider: Provider<*>
        @JvmField val authenticationRemoteDataSourceProvider: Provider<*>
        @JvmField val authenticationRepositoryProvider: Provider<*>
        @JvmField val tunnelConfigParserProvider: Provider<*>
        @JvmField val tunnelConfigSerializerProvider: Provider<*>
        @JvmField val filesTunnelsDataStoreProvider: Provider<*>
        @JvmField val tunnelComparatorProvider: Provider<*>
        @JvmField val tunnelsLocalDataSourceProvider: Provider<*>
        @JvmField val tunnelsRemoteDataSourceProvider: Provider<*>
        @JvmField val tunnelsRepositoryProvider: Provider<*>
        @JvmField val backendResolverImplProvider: Provider<*>
        @JvmField val backendControllerImplProvider: Provider<*>
        @JvmField val tunnelsControllerProvider: Provider<*>
        @JvmField val appRestarterProvider: Provider<*>

        init {
            // Each number matches the SwitchingProvider.get branch that builds the field's type: 0
            // builds ThemeHelper and 6 builds AppDispatchers. A field and its branch must be
            // renumbered together. The branches read these fields, so every field must be assigned
            // before any provider's get() runs.
            themeHelperProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 0)
            provideDispatchersProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 6)
            securedStringStoreSerializerProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 5)
            provideTokenDataStoreProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 4)
            providePreferencesDataStoreProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 7)
            provideSerializationJsonProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 9)
            jsonMapperProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 8)
            authenticationLocalDataSourceProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 3)
            timeoutInterceptorProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 14)
            provideBaseHttpClientProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 13)
            entryPointsLocalDataSourceProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 17)
            connectivityTrackerProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 19)
            entryPointsRemoteDataSourceProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 18)
            entryPointRepositoryProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 16)
            entryPointInterceptorProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 15)
            provideApiHttpClientProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 12)
            provideJsonConverterProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 20)
            provideApiServiceProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 11)
            authenticationRemoteDataSourceProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 10)
            authenticationRepositoryProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 2)
            tunnelConfigParserProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 24)
            tunnelConfigSerializerProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 25)
            filesTunnelsDataStoreProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 23)
            tunnelComparatorProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 26)
            tunnelsLocalDataSourceProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 22)
            tunnelsRemoteDataSourceProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 27)
            tunnelsRepositoryProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 21)
            backendResolverImplProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 29)
            backendControllerImplProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 28)
            tunnelsControllerProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 1)
            appRestarterProvider = `ErrorCode$EnumUnboxingLocalUtility`.m(this, 30)
        }

        // Version name of the installed app, or an empty string when it has none
        fun idQualifierString(): String {
            // The result is not cached, so every call asks the package manager again.
            val context = applicationContextModule.context
            val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            return versionName ?: ""
        }

        class SwitchingProvider(
            @JvmField val singletonCImpl: SingletonCImpl,
            @JvmField val id: Int
        ) : Provider<Any> {
            override fun get(): Any {
                // Ids 0 to 30 each build one dependency. Any other id throws AssertionError
                // carrying the id.
                return when (id) {
                    0 -> ThemeHelper()

                    1 -> {
                        val authenticationRepository =
                            singletonCImpl.authenticationRepositoryProvider.get() as AuthenticationRepository
                        val tunnelsRepository = singletonCImpl.tunnelsRepositoryProvider.get() as TunnelsRepository
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        val backendController = singletonCImpl.backendControllerImplProvider.get() as BackendController
                        TunnelsController(authenticationRepository, tunnelsRepository, dispatchers, backendController)
                    }

                    2 -> {
                        val localDataSource =
                            singletonCImpl.authenticationLocalDataSourceProvider.get() as AuthenticationLocalDataSource
                        val remoteDataSource =
                            singletonCImpl.authenticationRemoteDataSourceProvider.get() as AuthenticationRemoteDataSource
                        AuthenticationRepository(localDataSource, remoteDataSource)
                    }

                    3 -> {
                        val tokenStore = singletonCImpl.provideTokenDataStoreProvider.get() as DataStore<*>
                        @Suppress("UNCHECKED_CAST")
                        val preferencesStore =
                            singletonCImpl.providePreferencesDataStoreProvider.get() as DataStore<Preferences>
                        val jsonMapper = singletonCImpl.jsonMapperProvider.get() as JsonMapper
                        AuthenticationLocalDataSource(tokenStore, preferencesStore, jsonMapper)
                    }

                    4 -> {
                        val context = singletonCImpl.applicationContextModule.context
                        val serializer =
                            singletonCImpl.securedStringStoreSerializerProvider.get() as SecuredStringStoreSerializer
                        val migrations = listOf(TokenStoreMigration(context, 0))
                        val produceFile = `DataStoresModule$$ExternalSyntheticLambda0`(context, 1)
                        // SupervisorJob keeps one failed child from cancelling the whole store
                        // scope. IO suits the store's file reads and writes.
                        val scope = CoroutineScope(Dispatchers.IO + SupervisorJobImpl())
                        val corruptionHandler = Lock(11)
                        // The migrations run as an init task, so they finish before the first read
                        // or write of the store.
                        val initTasks = listOf(`DataMigrationInitializer$Companion$getInitializer$1`(migrations, null))
                        // DataStore allows only one active instance per file in a process. This
                        // branch must therefore be built once for the life of the app, or reading
                        // the second instance fails.
                        SingleProcessDataStore(produceFile, serializer, initTasks, corruptionHandler, scope)
                    }

                    5 -> {
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        SecuredStringStoreSerializer(dispatchers)
                    }

                    // The arguments go in the order main, IO, default. Swapping two of them would
                    // run work on the wrong dispatcher.
                    6 -> AppDispatchers(MainDispatcherLoader.dispatcher, Dispatchers.IO, Dispatchers.Default)

                    7 -> {
                        val context = singletonCImpl.applicationContextModule.context
                        // The one-instance-per-file rule applies here too. This single store is
                        // shared by AuthenticationLocalDataSource (branch 3) and
                        // TunnelsLocalDataSource (branch 22).
                        PreferenceDataStoreFactory.create(
                            migrations = listOf(TokenStoreMigration(context, 1)),
                            produceFile = `DataStoresModule$$ExternalSyntheticLambda0`(context, 0)
                        )
                    }

                    8 -> {
                        val json = singletonCImpl.provideSerializationJsonProvider.get() as Json
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        JsonMapper(json, dispatchers)
                    }

                    9 -> {
                        // This keeps Json.Default's class discriminator mode and serializers
                        // module. Only the five flags passed below differ.
                        val json = Json.Default
                        val classDiscriminatorMode = json.configuration.classDiscriminatorMode
                        val serializersModule = json.serializersModule
                        val configuration = JsonConfiguration(true, true, true, true, true, classDiscriminatorMode)
                        JsonImpl(configuration, serializersModule)
                    }

                    10 -> {
                        val apiService = singletonCImpl.provideApiServiceProvider.get() as ApiService
                        val companion = ByteString.Companion(19)
                        val context = singletonCImpl.applicationContextModule.context
                        // The version name can be an empty string when the package declares none.
                        val versionName = singletonCImpl.idQualifierString()
                        val dataSource: BaseMenuWrapper =
                            AuthenticationRemoteDataSource(apiService, companion, context, versionName)
                        // The repository is assigned after the constructor runs. The data source
                        // is returned only once it is set.
                        dataSource.mMenuItems = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        dataSource
                    }

                    11 -> {
                        val apiHttpClient = singletonCImpl.provideApiHttpClientProvider.get() as OkHttpClient
                        val converterFactory = singletonCImpl.provideJsonConverterProvider.get() as Converter.Factory
                        val platform = Platform.PLATFORM
                        val converterFactories = ArrayList<Converter.Factory>()
                        val callAdapterFactories = ArrayList<CallAdapter.Factory>()
                        val urlBuilder = HttpUrl.Builder()
                        urlBuilder.`parse$okhttp`(null, "https://{entry_point}/api/")
                        val baseUrl = urlBuilder.build()
                        val pathSegments = baseUrl.pathSegments
                        // The base URL must end with "/" so that relative endpoint paths resolve
                        // under /api/. For ".../api/" the path segments are ["api", ""], so the
                        // last one is empty and the check passes. For ".../api" the last segment
                        // is "api" and this throws. pathSegments always holds at least one
                        // element, so the index is never -1.
                        if ("" != pathSegments[pathSegments.size - 1]) {
                            throw IllegalArgumentException("baseUrl must end in /: $baseUrl")
                        }
                        converterFactories.add(converterFactory)
                        val callbackExecutor = platform.defaultCallbackExecutor()
                        val allCallAdapterFactories = ArrayList<CallAdapter.Factory>(callAdapterFactories)
                        val defaultCallAdapterFactory = DefaultCallAdapterFactory(callbackExecutor)
                        // Call adapter factories are also tried in order. The given list, empty
                        // here, comes first, then the CompletableFuture factory, then the default
                        // one, which uses callbackExecutor.
                        allCallAdapterFactories.addAll(
                            Arrays.asList(CompletableFutureCallAdapterFactory.INSTANCE, defaultCallAdapterFactory)
                        )
                        // The list is sized for the built-ins, the given factories and the
                        // Optional factory. With one JSON factory that is 1 + 2 = 3.
                        val allConverterFactories = ArrayList<Converter.Factory>(converterFactories.size + 2)
                        val builtInConverters = BuiltInConverters()
                        // This lets the built-in converters handle Kotlin Unit as a response type.
                        builtInConverters.checkForKotlinUnit = true
                        // Retrofit tries converter factories in list order and uses the first one
                        // that answers. That is why the built-in converters come first, the JSON
                        // converter next and the Optional factory last. Putting the JSON converter
                        // first would let it claim types the built-ins handle.
                        allConverterFactories.add(builtInConverters)
                        allConverterFactories.addAll(converterFactories)
                        allConverterFactories.addAll(Collections.singletonList(OptionalConverterFactory.INSTANCE))
                        val unmodifiableConverterFactories = Collections.unmodifiableList(allConverterFactories)
                        val unmodifiableCallAdapterFactories = Collections.unmodifiableList(allCallAdapterFactories)
                        val retrofit = Retrofit()
                        // A concurrent map is used because one Retrofit instance can load and
                        // cache service methods from several threads at once.
                        retrofit.serviceMethodCache = ConcurrentHashMap()
                        retrofit.callFactory = apiHttpClient
                        retrofit.baseUrl = baseUrl
                        retrofit.converterFactories = unmodifiableConverterFactories
                        retrofit.callAdapterFactories = unmodifiableCallAdapterFactories
                        // Proxy.newProxyInstance only accepts interfaces. This check fails first,
                        // with a clearer message.
                        if (!ApiService::class.java.isInterface) {
                            throw IllegalArgumentException("API declarations must be interfaces.")
                        }
                        // The service interface and all of its super-interfaces must not be generic
                        val interfaces = ArrayDeque<Class<*>>(1)
                        interfaces.add(ApiService::class.java)
                        // This is a breadth-first walk over ApiService and every interface it
                        // extends. Any interface with type parameters throws here, on the first
                        // get(), before the proxy exists.
                        while (!interfaces.isEmpty()) {
                            val candidate = interfaces.removeFirst()
                            if (candidate.typeParameters.size != 0) {
                                val message = StringBuilder("Type parameters are unsupported on ")
                                message.append(candidate.name)
                                if (candidate != ApiService::class.java) {
                                    message.append(" which is an interface of ")
                                    message.append(ApiService::class.java.name)
                                }
                                throw IllegalArgumentException(message.toString())
                            }
                            // An interface reached by two paths is checked twice. That repeats
                            // work but never changes the result.
                            Collections.addAll(interfaces, *candidate.interfaces)
                        }
                        val service = Proxy.newProxyInstance(
                            ApiService::class.java.classLoader,
                            arrayOf<Class<*>>(ApiService::class.java),
                            `Retrofit$1`(retrofit)
                        )
                        service as ApiService
                    }

                    12 -> {
                        val baseClient = singletonCImpl.provideBaseHttpClientProvider.get() as OkHttpClient
                        val entryPointInterceptor =
                            singletonCImpl.entryPointInterceptorProvider.get() as EntryPointInterceptor
                        // Starts from a copy of the base client's settings
                        val builder = OkHttpClient.Builder()
                        // The new client shares the dispatcher and connection pool with the base
                        // client, so both use the same threads and pooled connections. The base
                        // client is not changed, because the builder fills its own interceptor
                        // lists by copying.
                        builder.dispatcher = baseClient.dispatcher
                        builder.connectionPool = baseClient.connectionPool
                        val interceptors = builder.interceptors
                        // The base interceptors are copied first and keep their order, timeout
                        // then logging.
                        interceptors.addAll(baseClient.interceptors)
                        builder.networkInterceptors.addAll(baseClient.networkInterceptors)
                        builder.eventListenerFactory = baseClient.eventListenerFactory
                        builder.retryOnConnectionFailure = baseClient.retryOnConnectionFailure
                        builder.authenticator = baseClient.authenticator
                        builder.followRedirects = baseClient.followRedirects
                        builder.followSslRedirects = baseClient.followSslRedirects
                        builder.cookieJar = baseClient.cookieJar
                        builder.dns = baseClient.dns
                        builder.proxySelector = baseClient.proxySelector
                        builder.proxyAuthenticator = baseClient.proxyAuthenticator
                        builder.socketFactory = baseClient.socketFactory
                        builder.sslSocketFactoryOrNull = baseClient.sslSocketFactoryOrNull
                        builder.x509TrustManagerOrNull = baseClient.x509TrustManager
                        builder.connectionSpecs = baseClient.connectionSpecs
                        builder.protocols = baseClient.protocols
                        builder.hostnameVerifier = baseClient.hostnameVerifier
                        builder.certificatePinner = baseClient.certificatePinner
                        builder.certificateChainCleaner = baseClient.certificateChainCleaner
                        // Timeouts are copied in milliseconds, so this client gets the base
                        // client's 30 000 ms for connect, read and write.
                        builder.connectTimeout = baseClient.connectTimeoutMillis
                        builder.readTimeout = baseClient.readTimeoutMillis
                        builder.writeTimeout = baseClient.writeTimeoutMillis
                        builder.minWebSocketMessageToCompress = baseClient.minWebSocketMessageToCompress
                        builder.routeDatabase = baseClient.routeDatabase
                        // These are added after the base client's interceptors. OkHttp runs
                        // application interceptors in list order, so a request passes the timeout
                        // and logging interceptors first, then this one, then
                        // ApiAuthenticationInterceptor.
                        interceptors.add(entryPointInterceptor)
                        interceptors.add(ApiAuthenticationInterceptor)
                        // The result matches the base client's timeouts, redirects and TLS
                        // settings and adds two interceptors at the end.
                        OkHttpClient(builder)
                    }

                    13 -> {
                        val timeoutInterceptor = singletonCImpl.timeoutInterceptorProvider.get() as TimeoutInterceptor
                        val builder = OkHttpClient.Builder()
                        builder.followRedirects = true
                        builder.followSslRedirects = true
                        val unit = TimeUnit.SECONDS
                        // Each timeout is 30 seconds, which checkDuration turns into 30 000 ms.
                        // checkDuration throws on a negative value.
                        builder.readTimeout = checkDuration("timeout", 30L, unit)
                        builder.writeTimeout = checkDuration("timeout", 30L, unit)
                        builder.connectTimeout = checkDuration("timeout", 30L, unit)
                        val interceptors = builder.interceptors
                        interceptors.add(timeoutInterceptor)
                        // HttpLoggingInterceptor starts at level NONE, so it logs nothing unless
                        // its level is set elsewhere. It comes after the timeout interceptor, so
                        // it runs second.
                        interceptors.add(HttpLoggingInterceptor())
                        OkHttpClient(builder)
                    }

                    14 -> TimeoutInterceptor()

                    15 -> {
                        val entryPointRepository =
                            singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        EntryPointInterceptor(entryPointRepository)
                    }

                    16 -> {
                        val localDataSource =
                            singletonCImpl.entryPointsLocalDataSourceProvider.get() as EntryPointsLocalDataSource
                        val remoteDataSource =
                            singletonCImpl.entryPointsRemoteDataSourceProvider.get() as EntryPointsRemoteDataSource
                        val connectivityTracker = singletonCImpl.connectivityTrackerProvider.get() as ConnectivityTracker
                        val baseClient = singletonCImpl.provideBaseHttpClientProvider.get() as OkHttpClient
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        // The repository takes the base client, not the API client. The API client
                        // (branch 12) needs EntryPointInterceptor, which needs this repository
                        // (branch 15). Taking the API client here would make the two depend on
                        // each other.
                        EntryPointRepository(localDataSource, remoteDataSource, connectivityTracker, baseClient, dispatchers)
                    }

                    17 -> EntryPointsLocalDataSource()

                    18 -> {
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        val connectivityTracker = singletonCImpl.connectivityTrackerProvider.get() as ConnectivityTracker
                        EntryPointsRemoteDataSource(dispatchers, connectivityTracker)
                    }

                    19 -> {
                        val context = singletonCImpl.applicationContextModule.context
                        ConnectivityTracker(context)
                    }

                    20 -> {
                        val json = singletonCImpl.provideSerializationJsonProvider.get() as Json
                        val contentType = "application/json".toMediaType()
                        val pool = ConnectionPool(4, json)
                        Factory(contentType, pool)
                    }

                    21 -> {
                        val localDataSource =
                            singletonCImpl.tunnelsLocalDataSourceProvider.get() as TunnelsLocalDataSource
                        val remoteDataSource =
                            singletonCImpl.tunnelsRemoteDataSourceProvider.get() as TunnelsRemoteDataSource
                        val authenticationRepository =
                            singletonCImpl.authenticationRepositoryProvider.get() as AuthenticationRepository
                        TunnelsRepository(localDataSource, remoteDataSource, authenticationRepository)
                    }

                    22 -> {
                        val filesStore = singletonCImpl.filesTunnelsDataStoreProvider.get() as FilesTunnelsDataStore
                        val comparator = singletonCImpl.tunnelComparatorProvider.get() as TunnelComparator
                        @Suppress("UNCHECKED_CAST")
                        val preferencesStore =
                            singletonCImpl.providePreferencesDataStoreProvider.get() as DataStore<Preferences>
                        TunnelsLocalDataSource(filesStore, comparator, preferencesStore)
                    }

                    23 -> {
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        val jsonMapper = singletonCImpl.jsonMapperProvider.get() as JsonMapper
                        val parser = singletonCImpl.tunnelConfigParserProvider.get() as TunnelConfigParser
                        val serializer = singletonCImpl.tunnelConfigSerializerProvider.get() as TunnelConfigSerializer
                        val context = singletonCImpl.applicationContextModule.context
                        FilesTunnelsDataStore(dispatchers, jsonMapper, parser, serializer, context)
                    }

                    24 -> {
                        val jsonMapper = singletonCImpl.jsonMapperProvider.get() as JsonMapper
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        TunnelConfigParser(jsonMapper, dispatchers)
                    }

                    25 -> {
                        val jsonMapper = singletonCImpl.jsonMapperProvider.get() as JsonMapper
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        TunnelConfigSerializer(jsonMapper, dispatchers)
                    }

                    26 -> TunnelComparator()

                    27 -> {
                        val apiService = singletonCImpl.provideApiServiceProvider.get() as ApiService
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        val dataSource: BaseMenuWrapper = TunnelsRemoteDataSource(apiService, dispatchers)
                        // As in branch 10, the repository is set before the data source is
                        // returned.
                        dataSource.mMenuItems = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        dataSource
                    }

                    28 -> {
                        val context = singletonCImpl.applicationContextModule.context
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        val backendResolver = singletonCImpl.backendResolverImplProvider.get() as BackendResolverImpl
                        val connectivityTracker = singletonCImpl.connectivityTrackerProvider.get() as ConnectivityTracker
                        BackendControllerImpl(context, dispatchers, backendResolver, connectivityTracker)
                    }

                    29 -> {
                        val context = singletonCImpl.applicationContextModule.context
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        val jsonMapper = singletonCImpl.jsonMapperProvider.get() as JsonMapper
                        BackendResolverImpl(context, dispatchers, jsonMapper)
                    }

                    30 -> {
                        val context = singletonCImpl.applicationContextModule.context
                        AppRestarter(context)
                    }

                    else -> throw AssertionError(id)
                }
            }
        }
    }

    class ViewModelCImpl(
        @JvmField val singletonCImpl: SingletonCImpl,
        activityRetainedCImpl: ActivityRetainedCImpl
    ) : HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
        /**
         * Each id selects a branch of SwitchingProvider.get below: 0 builds AuthenticatedViewModel
         * and 4 builds TvTunnelListViewModel.
         */
        @JvmField val authenticatedViewModelProvider: SwitchingProvider = SwitchingProvider(singletonCImpl, this, 0)
        @JvmField val mobileAuthenticationViewModelProvider: SwitchingProvider = SwitchingProvider(singletonCImpl, this, 1)
        @JvmField val mobileTunnelListViewModelProvider: SwitchingProvider = SwitchingProvider(singletonCImpl, this, 2)
        @JvmField val tvAuthenticationViewModelProvider: SwitchingProvider = SwitchingProvider(singletonCImpl, this, 3)
        @JvmField val tvTunnelListViewModelProvider: SwitchingProvider = SwitchingProvider(singletonCImpl, this, 4)

        class SwitchingProvider(
            @JvmField val singletonCImpl: SingletonCImpl,
            @JvmField val viewModelCImpl: ViewModelCImpl,
            @JvmField val id: Int
        ) : Provider<Any> {
            override fun get(): Any {
                // This local shadows the field of the same name. Both refer to the same component
                // when the provider comes from ViewModelCImpl's fields, which pass in
                // singletonCImpl and this.
                val singletonCImpl = viewModelCImpl.singletonCImpl
                // Ids 0 to 4 match the five view model providers. Any other id throws
                // AssertionError carrying the id.
                return when (id) {
                    0 -> {
                        val authenticationRepository =
                            this.singletonCImpl.authenticationRepositoryProvider.get() as AuthenticationRepository
                        val model: BaseViewModel = AuthenticatedViewModel(authenticationRepository)
                        // These fields are set after construction and before the model is
                        // returned, so a caller never receives the model with them unset.
                        model.appContext = singletonCImpl.applicationContextModule.context
                        model.entryPointRepository = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        // The version name is read again for every view model and may be an empty
                        // string.
                        model.appVersionName = singletonCImpl.idQualifierString()
                        model
                    }

                    1 -> {
                        val model = MobileAuthenticationViewModel()
                        model.appContext = singletonCImpl.applicationContextModule.context
                        model.entryPointRepository = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        model.appVersionName = singletonCImpl.idQualifierString()
                        model.authRepository = singletonCImpl.authenticationRepositoryProvider.get() as AuthenticationRepository
                        model.connectivityTracker = singletonCImpl.connectivityTrackerProvider.get() as ConnectivityTracker
                        model
                    }

                    2 -> {
                        val model = MobileTunnelListViewModel()
                        model.appContext = singletonCImpl.applicationContextModule.context
                        model.entryPointRepository = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        model.appVersionName = singletonCImpl.idQualifierString()
                        model.authRepository = singletonCImpl.authenticationRepositoryProvider.get() as AuthenticationRepository
                        model.tunnelsRepository = singletonCImpl.tunnelsRepositoryProvider.get() as TunnelsRepository
                        model.tunnelsController = singletonCImpl.tunnelsControllerProvider.get() as TunnelsController
                        model.appRestarter = singletonCImpl.appRestarterProvider.get() as AppRestarter
                        model.connectivityTracker = singletonCImpl.connectivityTrackerProvider.get() as ConnectivityTracker
                        model
                    }

                    3 -> {
                        val model = TvAuthenticationViewModel()
                        model.appContext = singletonCImpl.applicationContextModule.context
                        model.entryPointRepository = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        model.appVersionName = singletonCImpl.idQualifierString()
                        model.authRepository = singletonCImpl.authenticationRepositoryProvider.get() as AuthenticationRepository
                        model.connectivityTracker = singletonCImpl.connectivityTrackerProvider.get() as ConnectivityTracker
                        model
                    }

                    4 -> {
                        val model = TvTunnelListViewModel()
                        model.appContext = singletonCImpl.applicationContextModule.context
                        model.entryPointRepository = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        model.appVersionName = singletonCImpl.idQualifierString()
                        model.authRepository = singletonCImpl.authenticationRepositoryProvider.get() as AuthenticationRepository
                        model.tunnelsRepository = singletonCImpl.tunnelsRepositoryProvider.get() as TunnelsRepository
                        model.tunnelsController = singletonCImpl.tunnelsControllerProvider.get() as TunnelsController
                        model.appRestarter = singletonCImpl.appRestarterProvider.get() as AppRestarter
                        model.connectivityTracker = singletonCImpl.connectivityTrackerProvider.get() as ConnectivityTracker
                        model
                    }

                    else -> throw AssertionError(id)
                }
            }
        }
    }
}
