/*
 * Builds and wires the app's object graph for Hilt. One SingletonCImpl per application holds a
 * lazily filled provider for each shared dependency, and the activity-retained, activity,
 * fragment, service and view-model components keep a reference back to it and read from those
 * providers when they inject. Builders create the components in a chain: retained, then activity,
 * then fragment, with services and view models built beside them. The builders' setter methods
 * ignore their arguments and return the builder itself. Each singleton dependency comes from a
 * numbered branch of SingletonCImpl.SwitchingProvider wrapped in DoubleCheck, so the first get()
 * builds it and later calls return that same instance, while view models are rebuilt on every
 * get().
 */
package net.alvanix.app.wg.android.core

import android.app.Activity
import android.app.Service

import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory

import dagger.hilt.android.ActivityRetainedLifecycle
import dagger.hilt.android.ViewModelLifecycle
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.components.ActivityRetainedComponent
import dagger.hilt.android.components.FragmentComponent
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.components.ViewModelComponent
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.android.internal.builders.ActivityComponentBuilder
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.builders.FragmentComponentBuilder
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory
import dagger.hilt.internal.GeneratedComponent
import dagger.internal.DoubleCheck
import dagger.internal.LazyClassKeyMap
import dagger.internal.MapBuilder
import dagger.internal.Provider

import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json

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
import net.alvanix.app.wg.android.ui.fragments.mobile.authentication.MobileAuthenticationFragment
import net.alvanix.app.wg.android.ui.fragments.mobile.authentication.MobileAuthenticationFragment_GeneratedInjector
import net.alvanix.app.wg.android.ui.fragments.mobile.authentication.MobileAuthenticationViewModel
import net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list.MobileTunnelListFragment
import net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list.MobileTunnelListFragment_GeneratedInjector
import net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list.MobileTunnelListViewModel
import net.alvanix.app.wg.android.ui.fragments.tv.authentication.TvAuthenticationFragment
import net.alvanix.app.wg.android.ui.fragments.tv.authentication.TvAuthenticationFragment_GeneratedInjector
import net.alvanix.app.wg.android.ui.fragments.tv.authentication.TvAuthenticationViewModel
import net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list.TvTunnelListFragment
import net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list.TvTunnelListFragment_GeneratedInjector
import net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list.TvTunnelListViewModel
import net.alvanix.app.wg.android.ui.main.MainActivity
import net.alvanix.app.wg.android.ui.main.MainActivity_GeneratedInjector
import net.alvanix.app.wg.android.ui.quick_tile.QuickTileService
import net.alvanix.app.wg.android.ui.quick_tile.QuickTileService_GeneratedInjector
import net.alvanix.app.wg.android.ui.quick_tile.TunnelToggleActivity
import net.alvanix.app.wg.android.ui.quick_tile.TunnelToggleActivity_GeneratedInjector
import net.alvanix.app.wg.android.utils.app.AppRestarter
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.crypto.store.SecuredStringStoreSerializer
import net.alvanix.app.wg.android.utils.data_store.DataStoresModuleLambda
import net.alvanix.app.wg.android.utils.device.DeviceDetector
import net.alvanix.app.wg.android.utils.data_store.migrations.AwgSettingsStoreMigration
import net.alvanix.app.wg.android.utils.data_store.migrations.TokenStoreMigration
import net.alvanix.app.wg.android.utils.http.TimeoutInterceptor
import net.alvanix.app.wg.android.utils.json.JsonMapper
import net.alvanix.app.wg.android.utils.network.ConnectivityTracker
import net.alvanix.app.wg.android.utils.parser.TunnelConfigParser
import net.alvanix.app.wg.android.utils.parser.TunnelConfigSerializer
import net.alvanix.app.wg.android.utils.theme.ThemeHelper

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Converter
import retrofit2.Retrofit

// The context the application context module holds
private val ApplicationContextModule.context get() = ApplicationContextModule_ProvideContextFactory.provideContext(this)

/**
 * Has no state of its own and only groups the component and builder classes below, which refer to
 * each other through constructor arguments.
 */
class DaggerAlvaNixApp_HiltComponents_SingletonC {
    // Component for one activity. It adds no objects of its own: it injects activities from the
    // singleton's providers and supplies the view-model key set and builder that Hilt's default
    // view-model factory uses.
    class ActivityCImpl(
        @JvmField val singletonCImpl: SingletonCImpl,
        @JvmField val activityRetainedCImpl: ActivityRetainedCImpl
    ) : DefaultViewModelFactories.ActivityEntryPoint,
        ActivityComponent,
        FragmentComponentManager.FragmentComponentBuilderEntryPoint, GeneratedComponent,
        MainActivity_GeneratedInjector, TunnelToggleActivity_GeneratedInjector {
        /**
         * Self reference passed to FragmentCBuilder, so fragment components can reach this
         * activity component and, through it, the singleton.
         */
        @JvmField val activityCImpl: ActivityCImpl = this

        /**
         * Builds a new factory-factory on each call, pairing the set of view-model class names
         * with a ViewModelCBuilder bound to this activity's retained component. FragmentCImpl
         * delegates here, so an activity and its fragments offer the same five view models.
         */
        override fun getHiltInternalFactoryFactory(): DefaultViewModelFactories.InternalFactoryFactory {
            // Class names of the view models that Hilt can create
            val contributions = LinkedHashMap<String, Boolean>(5)
            // Keys are fully qualified class names and must match the keys of
            // ViewModelCImpl.getHiltViewModelMap one for one; a view model listed here but missing
            // there cannot be built.
            contributions["net.alvanix.app.wg.android.ui.fragments.base.authenticated.AuthenticatedViewModel"] = true
            contributions["net.alvanix.app.wg.android.ui.fragments.mobile.authentication.MobileAuthenticationViewModel"] = true
            contributions["net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list.MobileTunnelListViewModel"] = true
            contributions["net.alvanix.app.wg.android.ui.fragments.tv.authentication.TvAuthenticationViewModel"] = true
            contributions["net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list.TvTunnelListViewModel"] = true
            // Five entries are added just above, so the empty branch is never taken here and the
            // keys are always an unmodifiable view of the five.
            val keys: Map<String, Boolean> =
                if (contributions.isEmpty()) Collections.emptyMap() else Collections.unmodifiableMap(contributions)
            // LazyClassKeyMap answers lookups by Class through the class's name, so these string
            // keys match the view-model classes without loading them when the map is made.
            val viewModelKeys = LazyClassKeyMap.of(keys)
            // Bound to the same singleton and retained components as this activity; each build()
            // on it yields a new ViewModelCImpl.
            val viewModelComponentBuilder = ViewModelCBuilder(singletonCImpl, activityRetainedCImpl)
            return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(viewModelKeys, viewModelComponentBuilder)
        }

        /**
         * Each call returns a new builder tied to this activity component.
         */
        override fun fragmentComponentBuilder(): FragmentComponentBuilder = FragmentCBuilder(activityCImpl)

        override fun injectMainActivity(mainActivity: MainActivity) {
            // Every provider is typed Provider<*>, so each read is cast to the type the field
            // expects; a wrong id-to-field pairing would surface as a ClassCastException at this
            // cast.
            mainActivity.deviceDetector = singletonCImpl.deviceDetectorProvider.get() as DeviceDetector
        }

        override fun injectTunnelToggleActivity(tunnelToggleActivity: TunnelToggleActivity) {
            // Both values come from singleton providers, so this activity shares one
            // TunnelsController and one TunnelsRepository with the application, the services and
            // the view models.
            tunnelToggleActivity.tunnelsController = singletonCImpl.tunnelsControllerProvider.get() as TunnelsController
            tunnelToggleActivity.tunnelsRepository = singletonCImpl.tunnelsRepositoryProvider.get() as TunnelsRepository
        }
    }

    // Builds activity components. The activity handed to activity() is not kept, so the component
    // never holds a reference to it.
    class ActivityCBuilder(
        @JvmField val singletonCImpl: SingletonCImpl,
        @JvmField val activityRetainedCImpl: ActivityRetainedCImpl
    ) : ActivityComponentBuilder {
        override fun activity(activity: Activity): ActivityCBuilder = this

        /**
         * Returns a new ActivityCImpl on each call, all sharing the same singleton and retained
         * components.
         */
        override fun build(): ActivityComponent = ActivityCImpl(singletonCImpl, activityRetainedCImpl)
    }

    // Component that outlives a single activity instance; it holds one lazily created
    // RetainedLifecycleImpl and hands out builders for activity components that share this
    // component.
    class ActivityRetainedCImpl(
        @JvmField val singletonCImpl: SingletonCImpl
    ) : ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        ActivityRetainedComponent,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
        /**
         * Self reference handed to each ActivityCBuilder so its activity components share this
         * retained component.
         */
        @JvmField val activityRetainedCImpl: ActivityRetainedCImpl = this

        /**
         * Wrapped in DoubleCheck so every getActivityRetainedLifecycle call on this component
         * returns the same RetainedLifecycleImpl, made on the first call.
         */
        @JvmField val provideActivityRetainedLifecycleProvider: Provider<*> =
            DoubleCheck.provider(SwitchingProvider())

        /**
         * Has a single product, so unlike the singleton's SwitchingProvider it needs no id and
         * never throws.
         */
        class SwitchingProvider : Provider<Any> {
            override fun get(): Any {
                return RetainedLifecycleImpl()
            }
        }

        /**
         * Each call gives a new builder; all activity components it builds share this retained
         * component and its lifecycle.
         */
        override fun activityComponentBuilder(): ActivityComponentBuilder =
            ActivityCBuilder(singletonCImpl, activityRetainedCImpl)

        override fun getActivityRetainedLifecycle(): ActivityRetainedLifecycle =
            provideActivityRetainedLifecycleProvider.get() as ActivityRetainedLifecycle
    }

    // Builds retained components; the SavedStateHandleHolder passed in is not stored, so nothing
    // built from this component receives it.
    class ActivityRetainedCBuilder(@JvmField val singletonCImpl: SingletonCImpl) : ActivityRetainedComponentBuilder {
        override fun savedStateHandleHolder(savedStateHandleHolder: SavedStateHandleHolder): ActivityRetainedCBuilder = this

        /**
         * A new retained component on each call, each with its own RetainedLifecycleImpl.
         */
        override fun build(): ActivityRetainedComponent = ActivityRetainedCImpl(singletonCImpl)
    }

    // Component for one fragment; it carries only its activity's component, and all four inject
    // methods have empty bodies, so these fragments receive no fields from it.
    class FragmentCImpl(
        @JvmField val activityCImpl: ActivityCImpl
    ) : DefaultViewModelFactories.FragmentEntryPoint, GeneratedComponent,
        FragmentComponent,
        MobileAuthenticationFragment_GeneratedInjector,
        MobileTunnelListFragment_GeneratedInjector,
        TvAuthenticationFragment_GeneratedInjector,
        TvTunnelListFragment_GeneratedInjector {
        /**
         * Delegates to the activity so fragment-owned view models use the same keys and the same
         * retained component as the activity's.
         */
        override fun getHiltInternalFactoryFactory() = activityCImpl.getHiltInternalFactoryFactory()

        override fun injectMobileAuthenticationFragment(mobileAuthenticationFragment: MobileAuthenticationFragment) {
        }

        override fun injectMobileTunnelListFragment(mobileTunnelListFragment: MobileTunnelListFragment) {
        }

        override fun injectTvAuthenticationFragment(tvAuthenticationFragment: TvAuthenticationFragment) {
        }

        override fun injectTvTunnelListFragment(tvTunnelListFragment: TvTunnelListFragment) {
        }
    }

    // Builds fragment components; the fragment passed to fragment() is not kept.
    class FragmentCBuilder(@JvmField val activityCImpl: ActivityCImpl) : FragmentComponentBuilder {
        override fun fragment(fragment: Fragment): FragmentCBuilder = this

        override fun build(): FragmentComponent = FragmentCImpl(activityCImpl)
    }

    // Component for one service; both inject methods read only singleton providers, so services
    // share instances with the rest of the app.
    class ServiceCImpl(
        @JvmField val singletonCImpl: SingletonCImpl
    ) : GeneratedComponent,
        ServiceComponent,
        BackendControllerImpl_AlvaNixService_GeneratedInjector,
        QuickTileService_GeneratedInjector {
        override fun injectAlvaNixService(alvaNixService: BackendControllerImpl.AlvaNixService) {
            // Same BackendControllerImpl instance that branch 1 passed to TunnelsController as its
            // BackendController, since both read backendControllerImplProvider.
            alvaNixService.controller = singletonCImpl.backendControllerImplProvider.get() as BackendControllerImpl
            alvaNixService.appDispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
            alvaNixService.tunnelsController = singletonCImpl.tunnelsControllerProvider.get() as TunnelsController
        }

        override fun injectQuickTileService(quickTileService: QuickTileService) {
            // The tile service gets the same TunnelsController as the app and the tunnel-list view
            // models.
            quickTileService.tunnelsController = singletonCImpl.tunnelsControllerProvider.get() as TunnelsController
        }
    }

    // Builds service components; the Service passed in is not stored.
    class ServiceCBuilder(@JvmField val singletonCImpl: SingletonCImpl) : ServiceComponentBuilder {
        override fun service(service: Service): ServiceCBuilder = this

        override fun build(): ServiceComponent = ServiceCImpl(singletonCImpl)
    }

    // Application-wide component. It holds one provider per shared dependency, each a
    // SwitchingProvider with a fixed id wrapped in DoubleCheck, and it is the source every other
    // component reads from.
    class SingletonCImpl(
        @JvmField val applicationContextModule: ApplicationContextModule
    ) : FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        ServiceComponentManager.ServiceComponentBuilderEntryPoint, GeneratedComponent,
        AlvaNixApp_GeneratedInjector {
        /**
         * Self reference passed to the retained and service builders.
         */
        @JvmField val singletonCImpl: SingletonCImpl = this
        /**
         * Every provider is Provider<*>, so each reader casts the result; a field's meaning comes
         * only from the id it is given in init.
         */
        @JvmField val themeHelperProvider: Provider<*>
        @JvmField val provideDispatchersProvider: Provider<*>
        @JvmField val securedStringStoreSerializerProvider: Provider<*>
        /**
         * Sole holder of the token DataStore; DoubleCheck keeps it to one instance per process,
         * which branch 4 relies on.
         */
        @JvmField val provideTokenDataStoreProvider: Provider<*>
        /**
         * One preferences DataStore read by both AuthenticationLocalDataSource and
         * TunnelsLocalDataSource, so the two never hold separate stores.
         */
        @JvmField val providePreferencesDataStoreProvider: Provider<*>
        @JvmField val provideSerializationJsonProvider: Provider<*>
        @JvmField val jsonMapperProvider: Provider<*>
        @JvmField val authenticationLocalDataSourceProvider: Provider<*>
        @JvmField val timeoutInterceptorProvider: Provider<*>
        /**
         * Client without the entry-point or authentication interceptors; EntryPointRepository uses
         * it directly and branch 12 copies its settings for the API client.
         */
        @JvmField val provideBaseHttpClientProvider: Provider<*>
        @JvmField val entryPointsLocalDataSourceProvider: Provider<*>
        @JvmField val connectivityTrackerProvider: Provider<*>
        @JvmField val entryPointsRemoteDataSourceProvider: Provider<*>
        @JvmField val entryPointRepositoryProvider: Provider<*>
        @JvmField val entryPointInterceptorProvider: Provider<*>
        /**
         * Client used only by Retrofit in branch 11, layered on the base client.
         */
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
        @JvmField val deviceDetectorProvider: Provider<*>

        /**
         * Nothing is built here: each provider only captures this component and an id, and
         * dependencies are resolved on the first get(), so the order of these assignments does not
         * matter. Field order and id order differ, so when adding a dependency check that its id
         * is unused and matches its branch below.
         */
        init {
            // Example: the first themeHelperProvider.get() runs branch 0 and builds a ThemeHelper;
            // DoubleCheck returns that one object on every later call.
            themeHelperProvider = DoubleCheck.provider(SwitchingProvider(this, 0))
            provideDispatchersProvider = DoubleCheck.provider(SwitchingProvider(this, 6))
            securedStringStoreSerializerProvider = DoubleCheck.provider(SwitchingProvider(this, 5))
            provideTokenDataStoreProvider = DoubleCheck.provider(SwitchingProvider(this, 4))
            providePreferencesDataStoreProvider = DoubleCheck.provider(SwitchingProvider(this, 7))
            provideSerializationJsonProvider = DoubleCheck.provider(SwitchingProvider(this, 9))
            jsonMapperProvider = DoubleCheck.provider(SwitchingProvider(this, 8))
            authenticationLocalDataSourceProvider = DoubleCheck.provider(SwitchingProvider(this, 3))
            timeoutInterceptorProvider = DoubleCheck.provider(SwitchingProvider(this, 14))
            provideBaseHttpClientProvider = DoubleCheck.provider(SwitchingProvider(this, 13))
            entryPointsLocalDataSourceProvider = DoubleCheck.provider(SwitchingProvider(this, 17))
            connectivityTrackerProvider = DoubleCheck.provider(SwitchingProvider(this, 19))
            entryPointsRemoteDataSourceProvider = DoubleCheck.provider(SwitchingProvider(this, 18))
            entryPointRepositoryProvider = DoubleCheck.provider(SwitchingProvider(this, 16))
            entryPointInterceptorProvider = DoubleCheck.provider(SwitchingProvider(this, 15))
            provideApiHttpClientProvider = DoubleCheck.provider(SwitchingProvider(this, 12))
            provideJsonConverterProvider = DoubleCheck.provider(SwitchingProvider(this, 20))
            provideApiServiceProvider = DoubleCheck.provider(SwitchingProvider(this, 11))
            authenticationRemoteDataSourceProvider = DoubleCheck.provider(SwitchingProvider(this, 10))
            authenticationRepositoryProvider = DoubleCheck.provider(SwitchingProvider(this, 2))
            tunnelConfigParserProvider = DoubleCheck.provider(SwitchingProvider(this, 24))
            tunnelConfigSerializerProvider = DoubleCheck.provider(SwitchingProvider(this, 25))
            filesTunnelsDataStoreProvider = DoubleCheck.provider(SwitchingProvider(this, 23))
            tunnelComparatorProvider = DoubleCheck.provider(SwitchingProvider(this, 26))
            tunnelsLocalDataSourceProvider = DoubleCheck.provider(SwitchingProvider(this, 22))
            tunnelsRemoteDataSourceProvider = DoubleCheck.provider(SwitchingProvider(this, 27))
            tunnelsRepositoryProvider = DoubleCheck.provider(SwitchingProvider(this, 21))
            backendResolverImplProvider = DoubleCheck.provider(SwitchingProvider(this, 29))
            backendControllerImplProvider = DoubleCheck.provider(SwitchingProvider(this, 28))
            // Id 1, whose first get() pulls in most of the graph; see injectAlvaNixApp.
            tunnelsControllerProvider = DoubleCheck.provider(SwitchingProvider(this, 1))
            appRestarterProvider = DoubleCheck.provider(SwitchingProvider(this, 30))
            deviceDetectorProvider = DoubleCheck.provider(SwitchingProvider(this, 31))
        }

        override fun getDisableFragmentGetContextFix(): Set<Boolean> = Collections.emptySet()

        /**
         * Each call returns a new builder bound to this component.
         */
        override fun retainedComponentBuilder(): ActivityRetainedComponentBuilder = ActivityRetainedCBuilder(singletonCImpl)

        override fun serviceComponentBuilder(): ServiceComponentBuilder = ServiceCBuilder(singletonCImpl)

        /**
         * The three reads run in order: DeviceDetector (id 31), then TunnelsController (id 1),
         * then ThemeHelper (id 0).
         */
        override fun injectAlvaNixApp(alvaNixApp: AlvaNixApp) {
            alvaNixApp.deviceDetector = deviceDetectorProvider.get() as DeviceDetector
            // Building id 1 builds ids 2, 21, 6 and 28, which in turn need ids 3 to 20, 22 to 27
            // and 29, so this first injection creates ids 1 to 29, all but the ThemeHelper,
            // AppRestarter and DeviceDetector of the 32.
            alvaNixApp.tunnelsController = tunnelsControllerProvider.get() as TunnelsController
            alvaNixApp.themeHelper = themeHelperProvider.get() as ThemeHelper
        }

        // Version name of the installed app, or an empty string when it has none
        fun appVersionName(): String {
            val context = applicationContextModule.context
            // Asks the package manager on each call without caching, so every view-model build and
            // branch 10 repeat this lookup.
            val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            return versionName ?: ""
        }

        /**
         * Builds any singleton dependency by id. It holds no cache, so a bare get() builds a new
         * object each time; only the DoubleCheck wrapper in init makes each result single.
         * Branches read their inputs through singletonCImpl's wrapped fields, so inputs are
         * shared, not rebuilt.
         */
        class SwitchingProvider(
            @JvmField val singletonCImpl: SingletonCImpl,
            @JvmField val id: Int
        ) : Provider<Any> {
            override fun get(): Any {
                // Ids 0 to 31 each build one dependency. Any other id throws AssertionError
                // carrying the id.
                return when (id) {
                    // No inputs.
                    0 -> ThemeHelper()

                    // Takes BackendControllerImpl typed as its BackendController interface; the
                    // service injection in ServiceCImpl receives the same object.
                    1 -> {
                        val authenticationRepository =
                            singletonCImpl.authenticationRepositoryProvider.get() as AuthenticationRepository
                        val tunnelsRepository = singletonCImpl.tunnelsRepositoryProvider.get() as TunnelsRepository
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        val backendController = singletonCImpl.backendControllerImplProvider.get() as BackendController
                        TunnelsController(authenticationRepository, tunnelsRepository, dispatchers, backendController)
                    }

                    // One repository shared by TunnelsController, TunnelsRepository and every view
                    // model that reads authenticationRepositoryProvider.
                    2 -> {
                        val localDataSource =
                            singletonCImpl.authenticationLocalDataSourceProvider.get() as AuthenticationLocalDataSource
                        val remoteDataSource =
                            singletonCImpl.authenticationRemoteDataSourceProvider.get() as AuthenticationRemoteDataSource
                        AuthenticationRepository(localDataSource, remoteDataSource)
                    }

                    3 -> {
                        // DataStore's type argument is erased at runtime, so this cast checks only
                        // that the object is a DataStore; a wrong value type would fail later
                        // where a value is used.
                        @Suppress("UNCHECKED_CAST")
                        val tokenStore = singletonCImpl.provideTokenDataStoreProvider.get() as DataStore<String>
                        @Suppress("UNCHECKED_CAST")
                        val preferencesStore =
                            singletonCImpl.providePreferencesDataStoreProvider.get() as DataStore<Preferences>
                        val jsonMapper = singletonCImpl.jsonMapperProvider.get() as JsonMapper
                        AuthenticationLocalDataSource(tokenStore, preferencesStore, jsonMapper)
                    }

                    // The token store is a typed DataStore over SecuredStringStoreSerializer (id
                    // 5), with TokenStoreMigration as its migration.
                    4 -> {
                        val context = singletonCImpl.applicationContextModule.context
                        val serializer =
                            singletonCImpl.securedStringStoreSerializerProvider.get() as SecuredStringStoreSerializer
                        val migrations = listOf(TokenStoreMigration(context))
                        // The same DataStoresModuleLambda class supplies the file for both stores:
                        // this branch builds it with 1, branch 7 with 0.
                        val produceFile = DataStoresModuleLambda(context, 1)
                        // SupervisorJob means one failing child coroutine does not cancel the
                        // scope the store runs in; nothing here cancels that scope.
                        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
                        // The migrations run as an init task, so they finish before the first read
                        // or write of the store.
                        // DataStore allows only one active instance per file in a process. This
                        // branch must therefore be built once for the life of the app, or reading
                        // the second instance fails.
                        DataStoreFactory.create(serializer, null, migrations, scope, produceFile)
                    }

                    5 -> {
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        // Needs only the dispatchers, so building it cannot pull in the token
                        // store and form a loop.
                        SecuredStringStoreSerializer(dispatchers)
                    }

                    // The three dispatchers are passed by position as main, IO and default; all
                    // share the CoroutineDispatcher type, so a swap would compile and run work on
                    // the wrong threads.
                    6 -> AppDispatchers(Dispatchers.Main, Dispatchers.IO, Dispatchers.Default)

                    // PreferenceDataStoreFactory's defaults apply for the corruption handler and
                    // scope, the scope being IO plus a SupervisorJob. The one-instance-per-file
                    // rule noted in branch 4 holds here too.
                    7 -> {
                        val context = singletonCImpl.applicationContextModule.context
                        PreferenceDataStoreFactory.create(
                            migrations = listOf(AwgSettingsStoreMigration(context)),
                            produceFile = DataStoresModuleLambda(context, 0)
                        )
                    }

                    8 -> {
                        val json = singletonCImpl.provideSerializationJsonProvider.get() as Json
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        // Reads the shared Json from id 9, so all JSON handled through JsonMapper
                        // uses the settings below.
                        JsonMapper(json, dispatchers)
                    }

                    9 -> {
                        // Starts from Json.Default; settings not set below keep its values,
                        // including the discriminator mode and serializers module read off it.
                        val json = Json.Default
                        val classDiscriminatorMode = json.configuration.classDiscriminatorMode
                        val serializersModule = json.serializersModule
                        Json(json) {
                            // Properties are written even when they equal their default values.
                            encodeDefaults = true
                            // Decoding skips keys the target class lacks instead of throwing.
                            ignoreUnknownKeys = true
                            // Accepts input that is not strict JSON, such as unquoted strings.
                            isLenient = true
                            // Maps with non-primitive keys are written as arrays of alternating
                            // keys and values.
                            allowStructuredMapKeys = true
                            // Every output gets line breaks and indentation, including request
                            // bodies written by the converter in branch 20.
                            prettyPrint = true
                            this.classDiscriminatorMode = classDiscriminatorMode
                            this.serializersModule = serializersModule
                        }
                    }

                    // Version name is read once here, so this data source keeps that value for the
                    // life of the singleton.
                    10 -> {
                        // Reading the API service first builds ids 11, 12, 15 and 16, so the
                        // repository read a few lines down is already built and comes from the
                        // cache.
                        val apiService = singletonCImpl.provideApiServiceProvider.get() as ApiService
                        val context = singletonCImpl.applicationContextModule.context
                        val versionName = singletonCImpl.appVersionName()
                        val dataSource = AuthenticationRemoteDataSource(apiService, context, versionName)
                        // Set after construction; the same EntryPointRepository serves the
                        // interceptor, this data source, TunnelsRemoteDataSource and the view
                        // models.
                        dataSource.entryPointRepository = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        dataSource
                    }

                    // Builds the Retrofit ApiService over the API client and the JSON converter,
                    // checking the base URL and the interface before creating it.
                    11 -> {
                        val apiHttpClient = singletonCImpl.provideApiHttpClientProvider.get() as OkHttpClient
                        val converterFactory = singletonCImpl.provideJsonConverterProvider.get() as Converter.Factory
                        val converterFactories = ArrayList<Converter.Factory>()
                        // The host is the literal text shown, so every endpoint path resolves
                        // against this URL.
                        val urlBuilder = "https://{entry_point}/api/".toHttpUrl().newBuilder()
                        val baseUrl = urlBuilder.build()
                        val pathSegments = baseUrl.pathSegments
                        // Example: "/api/" gives path segments ["api", ""], whose last is empty,
                        // so this passes; "/api" would give ["api"] and throw.
                        if ("" != pathSegments[pathSegments.size - 1]) {
                            throw IllegalArgumentException("baseUrl must end in /: $baseUrl")
                        }
                        // The only added converter; Retrofit puts its built-in converters before
                        // it and so tries them first.
                        converterFactories.add(converterFactory)
                        val retrofitBuilder = Retrofit.Builder().client(apiHttpClient).baseUrl(baseUrl)
                        converterFactories.forEach { retrofitBuilder.addConverterFactory(it) }
                        val retrofit = retrofitBuilder.build()
                        // Retrofit can only proxy interfaces, so a class here would fail before
                        // any endpoint is used.
                        if (!ApiService::class.java.isInterface) {
                            throw IllegalArgumentException("API declarations must be interfaces.")
                        }
                        // The service interface and all of its super-interfaces must not be generic
                        val interfaces = ArrayDeque<Class<*>>(1)
                        interfaces.add(ApiService::class.java)
                        // Breadth-first walk: each interface's parents are appended to the queue.
                        // If ApiService extended Base<T>, the second pass would find Base's type
                        // parameter and throw, naming both interfaces.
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
                            // An interface reachable by two paths is checked twice; that costs
                            // only time.
                            Collections.addAll(interfaces, *candidate.interfaces)
                        }
                        // Returns a proxy; Retrofit reads each method's annotations when that
                        // method is first called, not here.
                        val service = retrofit.create(ApiService::class.java)
                        service as ApiService
                    }

                    12 -> {
                        val baseClient = singletonCImpl.provideBaseHttpClientProvider.get() as OkHttpClient
                        val entryPointInterceptor =
                            singletonCImpl.entryPointInterceptorProvider.get() as EntryPointInterceptor
                        // Starts from a copy of the base client's settings
                        val builder = baseClient.newBuilder()
                        val interceptors = builder.interceptors()
                        // The base interceptors are copied first and keep their order, timeout
                        // then logging.
                        // Timeouts are copied in milliseconds, so this client gets the base
                        // client's 30 000 ms for connect, read and write.
                        // These are added after the base client's interceptors. OkHttp runs
                        // application interceptors in list order, so a request passes the timeout
                        // and logging interceptors first, then this one, then
                        // ApiAuthenticationInterceptor.
                        interceptors.add(entryPointInterceptor)
                        interceptors.add(ApiAuthenticationInterceptor.INSTANCE)
                        // Id 12 depends on 15, 15 on 16 and 16 on 13, and none of these depend
                        // back on 12, so building this client cannot loop.
                        builder.build()
                    }

                    13 -> {
                        // Comes first in the interceptor list, ahead of logging.
                        val timeoutInterceptor = singletonCImpl.timeoutInterceptorProvider.get() as TimeoutInterceptor
                        val builder = OkHttpClient.Builder()
                        // Redirects are followed, including ones between HTTP and HTTPS.
                        builder.followRedirects(true)
                        builder.followSslRedirects(true)
                        val unit = TimeUnit.SECONDS
                        // Read, write and connect all get 30 seconds.
                        builder.readTimeout(30L, unit)
                        builder.writeTimeout(30L, unit)
                        builder.connectTimeout(30L, unit)
                        val interceptors = builder.interceptors()
                        interceptors.add(timeoutInterceptor)
                        // Built with its default level, NONE, so it logs nothing unless its level
                        // is changed.
                        interceptors.add(HttpLoggingInterceptor())
                        builder.build()
                    }

                    // No inputs.
                    14 -> TimeoutInterceptor()

                    15 -> {
                        // Wraps the one EntryPointRepository; building this interceptor builds the
                        // repository and everything it needs.
                        val entryPointRepository =
                            singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        EntryPointInterceptor(entryPointRepository)
                    }

                    // The repository talks to the network through the base client, which has
                    // neither the entry-point nor the authentication interceptor.
                    16 -> {
                        val localDataSource =
                            singletonCImpl.entryPointsLocalDataSourceProvider.get() as EntryPointsLocalDataSource
                        val remoteDataSource =
                            singletonCImpl.entryPointsRemoteDataSourceProvider.get() as EntryPointsRemoteDataSource
                        val connectivityTracker = singletonCImpl.connectivityTrackerProvider.get() as ConnectivityTracker
                        val baseClient = singletonCImpl.provideBaseHttpClientProvider.get() as OkHttpClient
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        EntryPointRepository(localDataSource, remoteDataSource, connectivityTracker, baseClient, dispatchers)
                    }

                    // No inputs.
                    17 -> EntryPointsLocalDataSource()

                    // Shares the ConnectivityTracker with the repository, the backend controller
                    // and the view models.
                    18 -> {
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        val connectivityTracker = singletonCImpl.connectivityTrackerProvider.get() as ConnectivityTracker
                        EntryPointsRemoteDataSource(dispatchers, connectivityTracker)
                    }

                    19 -> {
                        val context = singletonCImpl.applicationContextModule.context
                        // Built from the application context, so it is not tied to any activity.
                        ConnectivityTracker(context)
                    }

                    20 -> {
                        // Same Json as JsonMapper, so Retrofit bodies and locally stored JSON
                        // follow the same settings.
                        val json = singletonCImpl.provideSerializationJsonProvider.get() as Json
                        // Sent as the content type of each request body this converter writes.
                        val contentType = "application/json".toMediaType()
                        json.asConverterFactory(contentType)
                    }

                    // TunnelsRepository takes the same AuthenticationRepository as
                    // TunnelsController.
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
                        // Same DataStore<Preferences> instance as branch 3, so tunnel and
                        // authentication settings share one store.
                        @Suppress("UNCHECKED_CAST")
                        val preferencesStore =
                            singletonCImpl.providePreferencesDataStoreProvider.get() as DataStore<Preferences>
                        TunnelsLocalDataSource(filesStore, comparator, preferencesStore)
                    }

                    // File store for tunnels, combining the parser and serializer built from the
                    // shared JsonMapper and dispatchers.
                    23 -> {
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        val jsonMapper = singletonCImpl.jsonMapperProvider.get() as JsonMapper
                        val parser = singletonCImpl.tunnelConfigParserProvider.get() as TunnelConfigParser
                        val serializer = singletonCImpl.tunnelConfigSerializerProvider.get() as TunnelConfigSerializer
                        val context = singletonCImpl.applicationContextModule.context
                        FilesTunnelsDataStore(dispatchers, jsonMapper, parser, serializer, context)
                    }

                    // Parser and serializer are built alike from the same two inputs.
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

                    // No inputs.
                    26 -> TunnelComparator()

                    // Remote tunnel source over the same ApiService as authentication; the
                    // entry-point repository is set after construction, as in branch 10.
                    27 -> {
                        val apiService = singletonCImpl.provideApiServiceProvider.get() as ApiService
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        val dataSource = TunnelsRemoteDataSource(apiService, dispatchers)
                        dataSource.entryPointRepository = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        dataSource
                    }

                    // Backend controller built from the resolver (id 29) and the shared
                    // ConnectivityTracker; it is the instance both TunnelsController and
                    // AlvaNixService receive.
                    28 -> {
                        val context = singletonCImpl.applicationContextModule.context
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        val backendResolver = singletonCImpl.backendResolverImplProvider.get() as BackendResolverImpl
                        val connectivityTracker = singletonCImpl.connectivityTrackerProvider.get() as ConnectivityTracker
                        BackendControllerImpl(context, dispatchers, backendResolver, connectivityTracker)
                    }

                    // Resolver built from the application context, dispatchers and JsonMapper.
                    29 -> {
                        val context = singletonCImpl.applicationContextModule.context
                        val dispatchers = singletonCImpl.provideDispatchersProvider.get() as AppDispatchers
                        val jsonMapper = singletonCImpl.jsonMapperProvider.get() as JsonMapper
                        BackendResolverImpl(context, dispatchers, jsonMapper)
                    }

                    // Not reached from TunnelsController, so it is built first when a tunnel-list
                    // view model is created.
                    30 -> {
                        val context = singletonCImpl.applicationContextModule.context
                        AppRestarter(context)
                    }

                    // Built first by injectAlvaNixApp or MainActivity, whichever runs first.
                    31 -> DeviceDetector(singletonCImpl.applicationContextModule.context)

                    else -> throw AssertionError(id)
                }
            }
        }
    }

    // Holds the view-model providers for one ViewModelComponent. It takes the retained component
    // but keeps only the singleton, and every view-model input comes from singleton providers.
    class ViewModelCImpl(
        @JvmField val singletonCImpl: SingletonCImpl,
        activityRetainedCImpl: ActivityRetainedCImpl
    ) : ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
        /**
         * Not wrapped in DoubleCheck, so each get() builds a new view model; keeping one per owner
         * is left to the ViewModelStore that requests it.
         */
        @JvmField val authenticatedViewModelProvider: SwitchingProvider = SwitchingProvider(singletonCImpl, this, 0)
        @JvmField val mobileAuthenticationViewModelProvider: SwitchingProvider = SwitchingProvider(singletonCImpl, this, 1)
        @JvmField val mobileTunnelListViewModelProvider: SwitchingProvider = SwitchingProvider(singletonCImpl, this, 2)
        @JvmField val tvAuthenticationViewModelProvider: SwitchingProvider = SwitchingProvider(singletonCImpl, this, 3)
        @JvmField val tvTunnelListViewModelProvider: SwitchingProvider = SwitchingProvider(singletonCImpl, this, 4)

        /**
         * Class-name keys must match those in ActivityCImpl.getHiltInternalFactoryFactory; adding
         * a view model needs an entry in both maps and a new id below.
         */
        @Suppress("UNCHECKED_CAST")
        override fun getHiltViewModelMap(): Map<Class<*>, javax.inject.Provider<ViewModel>> = LazyClassKeyMap.of(
            MapBuilder.newMapBuilder<String, javax.inject.Provider<ViewModel>>(5)
                .put("net.alvanix.app.wg.android.ui.fragments.base.authenticated.AuthenticatedViewModel", authenticatedViewModelProvider as Provider<ViewModel>)
                .put("net.alvanix.app.wg.android.ui.fragments.mobile.authentication.MobileAuthenticationViewModel", mobileAuthenticationViewModelProvider as Provider<ViewModel>)
                .put("net.alvanix.app.wg.android.ui.fragments.mobile.tunnel_list.MobileTunnelListViewModel", mobileTunnelListViewModelProvider as Provider<ViewModel>)
                .put("net.alvanix.app.wg.android.ui.fragments.tv.authentication.TvAuthenticationViewModel", tvAuthenticationViewModelProvider as Provider<ViewModel>)
                .put("net.alvanix.app.wg.android.ui.fragments.tv.tunnel_list.TvTunnelListViewModel", tvTunnelListViewModelProvider as Provider<ViewModel>)
                .build()
        )

        /**
         * No view model here is built with assisted arguments.
         */
        override fun getHiltViewModelAssistedMap(): Map<Class<*>, Any> = Collections.emptyMap()

        /**
         * Builds a new view model for each get(), by id; ids 0 to 4 each build one class, and any
         * other id throws AssertionError carrying the id.
         */
        class SwitchingProvider(
            @JvmField val singletonCImpl: SingletonCImpl,
            @JvmField val viewModelCImpl: ViewModelCImpl,
            @JvmField val id: Int
        ) : Provider<Any> {
            override fun get(): Any {
                val singletonCImpl = viewModelCImpl.singletonCImpl
                return when (id) {
                    // Only this model takes its repository through the constructor; declared as
                    // BaseViewModel, it receives just the base fields after construction.
                    0 -> {
                        val authenticationRepository =
                            this.singletonCImpl.authenticationRepositoryProvider.get() as AuthenticationRepository
                        val model: BaseViewModel = AuthenticatedViewModel(authenticationRepository)
                        model.appContext = singletonCImpl.applicationContextModule.context
                        model.entryPointRepository = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        model.appVersionName = singletonCImpl.appVersionName()
                        model
                    }

                    // Ids 1 and 3 set the same fields, as do ids 2 and 4; a field added to one
                    // variant should be added to its twin.
                    1 -> {
                        val model = MobileAuthenticationViewModel()
                        model.appContext = singletonCImpl.applicationContextModule.context
                        model.entryPointRepository = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        model.appVersionName = singletonCImpl.appVersionName()
                        model.authRepository = singletonCImpl.authenticationRepositoryProvider.get() as AuthenticationRepository
                        model.connectivityTracker = singletonCImpl.connectivityTrackerProvider.get() as ConnectivityTracker
                        model
                    }

                    2 -> {
                        val model = MobileTunnelListViewModel()
                        model.appContext = singletonCImpl.applicationContextModule.context
                        model.entryPointRepository = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        model.appVersionName = singletonCImpl.appVersionName()
                        model.authRepository = singletonCImpl.authenticationRepositoryProvider.get() as AuthenticationRepository
                        model.tunnelsRepository = singletonCImpl.tunnelsRepositoryProvider.get() as TunnelsRepository
                        model.tunnelsController = singletonCImpl.tunnelsControllerProvider.get() as TunnelsController
                        // AppRestarter is built on the first read here or in branch 4, not at app
                        // start.
                        model.appRestarter = singletonCImpl.appRestarterProvider.get() as AppRestarter
                        model.connectivityTracker = singletonCImpl.connectivityTrackerProvider.get() as ConnectivityTracker
                        model
                    }

                    3 -> {
                        val model = TvAuthenticationViewModel()
                        model.appContext = singletonCImpl.applicationContextModule.context
                        model.entryPointRepository = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        model.appVersionName = singletonCImpl.appVersionName()
                        model.authRepository = singletonCImpl.authenticationRepositoryProvider.get() as AuthenticationRepository
                        model.connectivityTracker = singletonCImpl.connectivityTrackerProvider.get() as ConnectivityTracker
                        model
                    }

                    4 -> {
                        val model = TvTunnelListViewModel()
                        model.appContext = singletonCImpl.applicationContextModule.context
                        model.entryPointRepository = singletonCImpl.entryPointRepositoryProvider.get() as EntryPointRepository
                        model.appVersionName = singletonCImpl.appVersionName()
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

    // Builds view-model components. The SavedStateHandle and ViewModelLifecycle passed in are not
    // stored, so no view model built here receives them.
    class ViewModelCBuilder(
        @JvmField val singletonCImpl: SingletonCImpl,
        @JvmField val activityRetainedCImpl: ActivityRetainedCImpl
    ) : ViewModelComponentBuilder {
        override fun savedStateHandle(handle: SavedStateHandle): ViewModelCBuilder = this

        override fun viewModelLifecycle(viewModelLifecycle: ViewModelLifecycle): ViewModelCBuilder = this

        /**
         * Returns a new ViewModelCImpl on each call, each with its own set of five providers.
         */
        override fun build(): ViewModelComponent = ViewModelCImpl(singletonCImpl, activityRetainedCImpl)
    }
}
