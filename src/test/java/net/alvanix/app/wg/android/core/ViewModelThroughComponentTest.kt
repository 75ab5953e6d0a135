package net.alvanix.app.wg.android.core

import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import net.alvanix.app.wg.android.R
import net.alvanix.app.wg.android.ui.fragments.base.BaseFragment
import net.alvanix.app.wg.android.ui.main.MainActivity
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.start.Device

@RunWith(RobolectricTestRunner::class)
class ViewModelThroughComponentTest {

    @Test
    fun fragmentViewModelComesFromHiltFactoryAndTheComponent() {
        Device.installKeyStore()
        val app = RuntimeEnvironment.getApplication() as AlvaNixApp
        val component = app.generatedComponent() as DaggerAlvaNixApp_HiltComponents_SingletonC.SingletonCImpl
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as BaseFragment<*>

        assertTrue(fragment.defaultViewModelProviderFactory is HiltViewModelFactory)
        val model = fragment.viewModel
        // set by the component's view-model provider from its singletons
        assertSame(component.entryPointRepositoryProvider.get(), model.entryPointRepository)
        assertSame(app, model.appContext)
        assertSame(model, ViewModelProvider(fragment)[model.javaClass])
    }
}
