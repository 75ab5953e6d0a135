/*
 * Brings a VLESS tunnel up in order: it waits for a one-time init, starts the core with a config
 * built from the tunnel, gets the VPN service from the controller, establishes a tun interface,
 * then runs tun2socks on it and waits for its start signal. Any step that fails calls stop, which
 * undoes whichever steps ran. State changes run one at a time on a single-threaded dispatcher, and
 * events from the core and tun2socks come back through scope.
 */
package net.alvanix.app.wg.android.backend.impl.vless

import android.content.Context
import android.net.ConnectivityManager
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.util.Base64
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.alvanix.app.wg.android.backend.base.Backend
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl
import net.alvanix.app.wg.android.backend.controller.getVpnService
import net.alvanix.app.wg.android.backend.impl.vless.model.V2rayConfig
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfig
import net.alvanix.app.wg.android.data.model.common.BackendErrorCause
import net.alvanix.app.wg.android.data.model.common.Result
import net.alvanix.app.wg.android.data.model.common.TransferStatistic
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelConfig
import net.alvanix.app.wg.android.data.model.vless.VlessTunnelInboundsConfig
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import net.alvanix.app.wg.android.utils.json.JsonMapper
import timber.log.Timber

/**
 * VLESS through the libv2ray core: the core serves the config's socks inbound, and the tun2socks
 * process carries the VPN interface's packets to it. A core or tun2socks failure while running is
 * reported to the callback with the session id.
 */
class VlessBackend(
    val context: Context,
    val callback: BackendControllerImpl,
    appDispatchers: AppDispatchers,
    val jsonMapper: JsonMapper,
) : Backend, Callback {

    /**
     * A parallelism of one makes these calls run one at a time, so the fields below are read and
     * written without locks.
     */
    val dispatcher = appDispatchers.io.limitedParallelism(1)

    /**
     * tun2socks is watched with blocking waits, so it runs on the whole io pool.
     */
    private val io = appDispatchers.io

    /**
     * SupervisorJob keeps one failed child, such as the tun2socks job, from cancelling the scope
     * and the other work on it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * stop checks isInitialized before using it, since stop can run before anything has assigned
     * the core.
     */
    lateinit var core: V2RayCore

    /**
     * Taken from tunnelName on each start that passes the init and config checks, and kept after
     * the tunnel goes down.
     */
    var sessionId = ""
        private set

    /**
     * Created by the first setTunnelUp and reused by every later one, so init runs once and its
     * true or false result is remembered.
     */
    private var initJob: Deferred<Boolean>? = null
    private var running = false
    private var tunnelInterface: ParcelFileDescriptor? = null
    private var tun2socksJob: Job? = null
    private var rx = 0L
    private var tx = 0L

    fun isRunning() = running

    override suspend fun setTunnelUp(
        tunnelName: String,
        tunnel: Tunnel,
        tunnelConfig: TunnelConfig,
    ): Result<Unit> = withContext(dispatcher) {
        try {
            Timber.i("Setting tunnel ${tunnel.id} up")
            setTunnelUpInternal(tunnelName, tunnel, tunnelConfig)
        } catch (e: Exception) {
            // A failure part-way through may leave the core or the tun up. stop runs under
            // NonCancellable so it finishes even when the failure is this coroutine's
            // cancellation.
            withContext(NonCancellable) { stop() }
            // The catch also takes CancellationException. Rethrowing here when the coroutine is
            // cancelled keeps a cancellation from being reported as BackendInitFailed.
            coroutineContext.ensureActive()
            Timber.e(e, "Backend internal error on setting tunnel ${tunnel.id} up")
            Result.Failure(BackendErrorCause.BackendInitFailed)
        }
    }

    /**
     * NonCancellable lets teardown finish even if the caller is cancelled, so the core and the tun
     * are not left half-stopped.
     */
    override suspend fun setTunnelDown(tunnelId: TunnelId): Result<Unit> = withContext(dispatcher + NonCancellable) {
        try {
            Timber.i("Setting tunnel $tunnelId down")
            // Only a start that returned success sets running, and a failed start has already
            // cleaned up after itself.
            if (!running) return@withContext Result.Failure(BackendErrorCause.IllegalState)
            stop()
            Result.Success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Backend internal error on setting tunnel $tunnelId down")
            Result.Failure(BackendErrorCause.Internal(e))
        }
    }

    /**
     * Totals since the tunnel came up; the core answers the bytes since its last query.
     */
    override suspend fun getStatistic(): TransferStatistic = withContext(dispatcher) {
        // Example: queries answering 300 and then 200 downlink bytes leave rx at 500. Once the
        // tunnel is stopped, the last totals are returned unchanged.
        if (running) {
            rx += core.queryStats(OUTBOUND_TAG, "downlink")
            tx += core.queryStats(OUTBOUND_TAG, "uplink")
        }
        TransferStatistic(rx, tx)
    }

    private suspend fun setTunnelUpInternal(session: String, tunnel: Tunnel, config: TunnelConfig): Result<Unit> {
        if (running) {
            Timber.w("Illegal state: tunnel is already running")
            return Result.Failure(BackendErrorCause.IllegalState)
        }
        if (!(initJob ?: launchInit(scope).also { initJob = it }).await()) {
            return Result.Failure(BackendErrorCause.BackendInitFailed)
        }
        if (config !is VlessTunnelConfig) {
            Timber.w("Illegal argument: invalid config $config")
            return Result.Failure(BackendErrorCause.IllegalArgument)
        }
        val socks = config.socksInbounds
        sessionId = session
        rx = 0
        tx = 0

        // Passing this makes the backend the core's callback, so a later core shutdown reaches
        // onShutdown.
        if (!core.startCoreLoop(V2rayConfig.create(tunnel, config), this)) {
            return Result.Failure(BackendErrorCause.BackendInitFailed)
        }

        val vpnService = withContext(callback.dispatcher) {
            callback.getVpnService()
        }
        if (vpnService.isFailure) {
            // The core is already running here, so it is stopped before the controller's error
            // cause is returned.
            stop()
            return Result(Result.Status.Failure, errorCause = vpnService.errorCause)
        }
        val tun = vpnService.requireResult.Builder()
            .setSession(tunnel.id.name)
            .setMtu(TUN_MTU)
            .addAddress(TUN_ADDRESS, TUN_PREFIX)
            .addRoute("0.0.0.0", 0)
            .apply {
                // The resolvers of the network below; their queries go through the tunnel.
                val connectivity = context.getSystemService(ConnectivityManager::class.java)
                connectivity.getLinkProperties(connectivity.activeNetwork)?.dnsServers?.forEach { addDnsServer(it) }
                // The core's own connections must not loop back into the VPN.
                addDisallowedApplication(context.packageName)
            }
            .establish()
        // establish returns null when the app is not prepared for VPN use, so the running core is
        // stopped in that case.
        if (tun == null) {
            Timber.w("Failed to establish fd")
            stop()
            return Result.Failure(BackendErrorCause.BackendInitFailed)
        }
        tunnelInterface = tun

        // CONFLATED keeps only the latest signal. If tun2socks reports success and then an error
        // before the receive below, the start sees false.
        val started = Channel<Boolean>(Channel.CONFLATED)
        tun2socksJob = scope.launch(io) {
            runTun2socksLoop(this, tun2socksCommand(socks), tun, started)
        }
        val passed = started.receive()
        // Closing the channel after the first answer makes later trySend calls fail, which is how
        // onTun2SocksError tells a start failure from a failure while running.
        started.close()
        if (!passed) {
            stop()
            return Result.Failure(BackendErrorCause.BackendInitFailed)
        }
        // Set only after every step has passed, so setTunnelDown and getStatistic ignore a
        // half-started tunnel.
        running = true
        return Result.Success(Unit)
    }

    private suspend fun stop() {
        running = false
        // tun2socks is cancelled and awaited before the core it forwards to is stopped and before
        // the descriptor it was given is closed.
        tun2socksJob?.cancelAndJoin()
        tun2socksJob = null
        if (::core.isInitialized) core.stopCoreLoop()
        tunnelInterface?.close()
        tunnelInterface = null
    }

    /**
     * Runs the libtun2socks.so shipped in the native library directory. The router address and
     * netmask match the tun's /30, and UDP relay is requested only when the socks inbound allows
     * UDP.
     */
    private fun tun2socksCommand(socks: VlessTunnelInboundsConfig) = arrayListOf(
        File(context.applicationInfo.nativeLibraryDir, "libtun2socks.so").absolutePath,
        "--netif-ipaddr", TUN_ROUTER,
        "--netif-netmask", TUN_NETMASK,
        "--socks-server-addr", "${socks.ip2Listen}:${socks.port}",
        "--tunmtu", TUN_MTU.toString(),
        "--sock-path", SOCK_PATH,
        "--loglevel", "notice",
    ).apply { if (socks.settings.udp) add("--enable-udprelay") }

    /**
     * Sends the tun descriptor to tun2socks, which listens on its socket once it has started.
     */
    suspend fun sendFd(tunnelInterface: ParcelFileDescriptor): Boolean {
        // tun2socks is given SOCK_PATH as a relative name, and here it is looked up under
        // filesDir, so both must refer to the same file.
        val path = File(context.filesDir, SOCK_PATH).absolutePath
        // Up to 50 tries 100 ms apart, about five seconds, because the socket only exists once
        // tun2socks is listening.
        repeat(50) {
            try {
                LocalSocket().use { socket ->
                    socket.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
                    // The descriptor travels as ancillary data with the next write, so one byte is
                    // written to carry it.
                    socket.setFileDescriptorsForSend(arrayOf(tunnelInterface.fileDescriptor))
                    socket.outputStream.write(42)
                }
                return true
            } catch (e: Exception) {
                delay(100)
            }
        }
        Timber.w("Failed to send the tun descriptor to tun2socks")
        return false
    }

    fun onTun2SocksInitPassed(started: Channel<Boolean>) {
        started.trySend(true)
    }

    /**
     * Before the start was answered an error fails the start; afterwards it is a backend failure.
     */
    fun onTun2SocksError(started: Channel<Boolean>) {
        // trySend on an open conflated channel always succeeds. It fails only after
        // setTunnelUpInternal has closed the channel once the start was answered.
        if (started.trySend(false).isFailure) notifyTun2socksError()
    }

    suspend fun onShutdown() = notifyShutdown()

    /**
     * Copies the core's data files (*.dat) from the app's assets into the core's asset directory.
     */
    fun initAssets() {
        val dir = File(userAssetPath()).apply { mkdirs() }
        for (name in context.assets.list("").orEmpty().filter { it.endsWith(".dat") }) {
            val target = File(dir, name)
            // An existing copy is kept, so each asset is copied once and is not refreshed later.
            if (target.exists()) continue
            context.assets.open(name).use { input -> target.outputStream().use { input.copyTo(it) } }
        }
    }

    fun userAssetPath(): String =
        (context.getExternalFilesDir("assets") ?: context.getDir("assets", Context.MODE_PRIVATE)).absolutePath

    /**
     * 32 bytes from the device id, for the core's XUDP base key.
     */
    fun getDeviceIdForXUDPBaseKey(): String {
        // Falls back to the package name when the secure setting gives no id.
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: context.packageName
        // copyOf(32) cuts longer ids and pads shorter ones with zero bytes. A 16-character id
        // gives its 16 bytes and then 16 zeros, which encode to 43 URL-safe characters.
        return Base64.encodeToString(id.toByteArray().copyOf(32), Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

    private companion object {
        const val TUN_ADDRESS = "172.19.0.1"
        const val TUN_ROUTER = "172.19.0.2"
        const val TUN_PREFIX = 30
        const val TUN_NETMASK = "255.255.255.252"
        const val TUN_MTU = 1500
        const val SOCK_PATH = "sock_path"

        /**
         * The VLESS outbound, the core's default, carries no tag.
         */
        const val OUTBOUND_TAG = ""
    }
}
