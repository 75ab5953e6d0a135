package net.alvanix.app.wg.android.backend

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl.AlvaNixService
import net.alvanix.app.wg.android.backend.impl.BackendResolverImpl
import net.alvanix.app.wg.android.data.model.awg.AwgConfig
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelConfig
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.json.JsonMapper
import net.alvanix.app.wg.android.utils.network.ConnectivityTracker
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import stubs.vpn.VpnHost

/**
 * Plays the device for the backend: the VPN stand-ins, a Wi-Fi network, VPN consent, and the
 * services the app starts; the controller is built as the component builds it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
abstract class BackendTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val dispatchers = AppDispatchers(Dispatchers.Main, Dispatchers.IO, Dispatchers.Default)
    lateinit var controller: BackendControllerImpl
    val services = mutableListOf<ServiceController<AlvaNixService>>()
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)

    @Before
    fun setUpHost() {
        VpnHost.install()
        ShadowVpnService.setPrepareResult(null)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        val resolver = BackendResolverImpl(app, dispatchers, JsonMapper(testJson, dispatchers))
        controller = BackendControllerImpl(app, dispatchers, resolver, ConnectivityTracker(app))
    }

    @After
    fun tearDownTunnel() {
        play { controller.currentTunnelId.first()?.let { controller.setTunnelDown(it) } }
    }

    private val wifi by lazy {
        ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } }

    /** Runs the call off the main thread while doing the system's part until it returns. */
    fun <T> play(block: suspend () -> T): T {
        val call = CoroutineScope(Dispatchers.Default).async { block() }
        waitUntil { call.isCompleted }
        return runBlocking { call.await() }
    }

    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
                services += Robolectric.buildService(AlvaNixService::class.java, intent).also {
                    it.get().injected = true
                    it.get().controller = controller
                    it.get().appDispatchers = dispatchers
                }.create().startCommand(0, services.size + 1)
            }
            Thread.sleep(10)
        }
    }

    fun stateName() = controller.state.value::class.simpleName
}

internal val testJson = Json { encodeDefaults = true; ignoreUnknownKeys = true; isLenient = true }

private fun resource(name: String) =
    testJson.parseToJsonElement(BackendTestBase::class.java.getResource("/stubs/server/$name")!!.readText())

internal fun awg(index: Int, wifi: Boolean = false): Pair<Tunnel, TunnelConfigs> {
    val server = resource("awg-tunnels.json").jsonObject["servers"]!!.jsonArray[index].jsonObject
    val text = server[if (wifi) "wifi_config" else "client_config"]!!.jsonPrimitive.content
    return Tunnel(TunnelId(server["name"]!!.jsonPrimitive.content, Protocol.Awg)) to
        TunnelConfigs(AwgConfig.parse(text), null)
}

internal fun vless(socksPort: Int): Pair<Tunnel, TunnelConfigs> {
    val tunnel = resource("vless-tunnels.json").jsonArray[0].jsonObject
    val config = tunnel["json_config"].toString().replace("10808", socksPort.toString())
    return Tunnel(TunnelId(tunnel["name"]!!.jsonPrimitive.content, Protocol.Vless)) to
        TunnelConfigs(testJson.decodeFromString(VlessTunnelConfig.serializer(), config), null)
}
