/*
 * Runs one tunnel at a time on top of the native GoBackend calls. A TunnelConfig is turned into
 * key=value text, an Android VpnService interface is built, and its file descriptor goes to
 * awgTurnOn. The handle that call returns is used for sockets, statistics and teardown. Every
 * public call runs on a one-at-a-time IO dispatcher, so currentTunnelHandle and initJob are
 * changed only by one running coroutine at a time. Failures come back as Result values or
 * TransferStatistic.Null rather than thrown exceptions.
 */
package net.alvanix.app.wg.android.backend.impl.awg

import android.content.Context
import android.os.Build
import android.system.OsConstants
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import net.alvanix.app.wg.android.GoBackend
import net.alvanix.app.wg.android.backend.base.Backend
import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl
import net.alvanix.app.wg.android.backend.controller.getVpnService
import net.alvanix.app.wg.android.data.model.awg.AwgConfig
import net.alvanix.app.wg.android.data.model.awg.InetEndpoint
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfig
import net.alvanix.app.wg.android.data.model.common.BackendErrorCause
import net.alvanix.app.wg.android.data.model.common.Result
import net.alvanix.app.wg.android.data.model.common.TransferStatistic
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers
import timber.log.Timber

class AwgBackend(
	private val context: Context,
	private val callback: BackendControllerImpl,
	appDispatchers: AppDispatchers
) : Backend {

	/**
	 * -1 means no tunnel is running; any other value came from awgTurnOn and is passed to every
	 * later GoBackend call.
	 */
	var currentTunnelHandle = -1
	/**
	 * With parallelism 1, no two backend calls execute at once, so the mutable fields here need no
	 * locks.
	 */
	private val dispatcher = appDispatchers.io.limitedParallelism(1)
	/**
	 * Holds the first library-load attempt, whether it succeeded or not; later calls reuse that
	 * result and never retry.
	 */
	private var initJob : Deferred<Boolean>? = null

	override suspend fun setTunnelUp(
		tunnelName: String,
		tunnel: Tunnel,
		tunnelConfig: TunnelConfig
	): Result<Unit> = withContext(dispatcher) {
		try {
			Timber.i("Setting tunnel ${tunnel.id} up")
			setTunnelUpInternal(tunnel, tunnelConfig)
		} catch (t: Exception) {
			// Rolls back a handle that may already be set; if none was set, this returns
			// IllegalState, which is ignored here.
			setTunnelDown(tunnel.id)
			// Rethrows cancellation, so a cancelled caller gets that exception instead of a
			// Failure result.
			coroutineContext.ensureActive()
			Timber.e(t, "Backend internal error on setting tunnel ${tunnel.id} up")
			Result(
				status = Result.Status.Failure,
				errorCause = BackendErrorCause.BackendInitFailed
			)
		}
	}

	override suspend fun setTunnelDown(
		id: TunnelId
	): Result<Unit> = withContext(dispatcher + NonCancellable) {
		try {
			Timber.i("Setting tunnel $id down")
			setTunnelDownInternal(id)
		} catch (t: Exception) {
			Timber.e(t, "Backend internal error on setting tunnel $id down")
			Result(
				status = Result.Status.Failure,
				errorCause = BackendErrorCause.Internal(t)
			)
		}
	}

	override suspend fun getStatistic(): TransferStatistic = withContext(dispatcher) {
		try {
			getStatisticInternal()
		} catch (t : Exception) {
			coroutineContext.ensureActive()
			Timber.e(t, "Getting statistic failed")
			TransferStatistic.Null
		}
	}

	/**
	 * Peer sections in the text from awgGetConfig start at public_key; each peer's counters are
	 * added when the next peer begins and once after the loop. "public_key=A, rx_bytes=10,
	 * tx_bytes=5, public_key=B, rx_bytes=3" gives rx 13 and tx 5.
	 */
	private fun getStatisticInternal() : TransferStatistic {

		val tunnelHandle = currentTunnelHandle

		if (tunnelHandle < 0) {
			return  TransferStatistic.Null
		}

		val awgGetConfigRes: String? = try {
			GoBackend.awgGetConfig(tunnelHandle)
		} catch (t: Exception) {
			Timber.e(t, "Failed to retrieve transfer statistic")
			return TransferStatistic.Null
		}

		var rxSum = 0L
		var txSum = 0L
		var pubKey : String? = null
		var rx = 0L
		var tx = 0L

		// A null reply yields no lines and so 0/0.
		for (line in awgGetConfigRes?.split("\n").orEmpty()) {
			if (line.startsWith("public_key=")) {
				pubKey?.let {
					rxSum += rx
					txSum += tx
				}
				rx = 0
				tx = 0
				// 11 is the length of "public_key=".
				pubKey = try {
					line.substring(11)
				} catch (t: Exception) {
					null
				}
			} else if (line.startsWith("rx_bytes=")) {
				// Counters seen before any peer line are skipped.
				if (pubKey == null) {
					continue
				}
				rx = try {
					// 9 is the length of "rx_bytes="; a value that is not a number counts as 0.
					line.substring(9).toLong()
				} catch (t: Exception) {
					0
				}
			}
			else if (line.startsWith("tx_bytes=")) {
				if (pubKey == null) {
					continue
				}
				tx = try {
					line.substring(9).toLong()
				} catch (t: Exception) {
					0
				}
			}
		}

		pubKey?.let {
			rxSum += rx
			txSum += tx
		}

		return TransferStatistic(rxSum, txSum)
	}

	// Loads the shared library once; concurrent callers share the same job
	private suspend fun initIfNeeded() : Boolean {
		val job = initJob
		if (job != null) {
			return job.await()
		}
		// coroutineScope returns only after the async body finishes, so initJob is set to an
		// already completed Deferred.
		initJob = coroutineScope {
			async {
				try {
					Timber.i("Init started")
					context.loadSharedLibrary()
					Timber.i("Init finished")
					true
				} catch (t: Exception) {
					Timber.e(t, "Init failed")
					false
				}
			}
		}
		return initJob!!.await()
	}

	private suspend fun setTunnelUpInternal(tunnel: Tunnel, config: TunnelConfig) : Result<Unit> {

		fun errorResult(errorCause: Result.ErrorCause? = null) =
			Result<Unit>(
				status = Result.Status.Failure,
				errorCause = errorCause
			)

		fun successResult() =
			Result(
				status = Result.Status.Success,
				data = Unit,
			)

		// A live handle blocks a second start; the caller must set the tunnel down first.
		if (currentTunnelHandle != -1) {
			Timber.w("Illegal state: tunnel handle != -1")
			return errorResult(
				errorCause = BackendErrorCause.IllegalState
			)
		}

		//Load shared library
		if (!initIfNeeded()) {
			return errorResult(
				errorCause = BackendErrorCause.BackendInitFailed
			)
		}

		//Start
		if (config !is AwgConfig) {
			Timber.w("Illegal argument: invalid config $config")
			return errorResult(
				errorCause = BackendErrorCause.IllegalArgument
			)
		}

		// Check Dns
		for (attempt in 0 until 10) {
			var allAddressesResolved = true
			for (peer in config.peers) {
				val endpoint = peer.endpoint.orElse(null) ?: continue
				val host = endpoint.host
				val resolved = endpoint.resolved.orElse(null)
				if (resolved == null) {
					allAddressesResolved = false
					if (attempt < 9) {
						Timber.w("DNS host \"%s\" failed to resolve; trying again", host)
						delay(1000)
						break
					} else {
						Timber.w("Dns resolution failed for %s", host)
						return errorResult(
							errorCause = BackendErrorCause.BackendInitFailed
						)
					}
				}
			}
			if (allAddressesResolved) break
		}

		//Setup config
		val goConfig = StringBuilder()
		val interfaze = config.`interface`

		goConfig.apply {
			append(buildString {
				append("private_key=")
				append(interfaze.keyPair.privateKey.toHex())
				append('\n')
			})
			interfaze.listenPort.ifPresent { append("listen_port=$it\n") }
			interfaze.junkPacketCount.ifPresent { append("jc=$it\n") }
			interfaze.junkPacketMinSize.ifPresent { append("jmin=$it\n") }
			interfaze.junkPacketMaxSize.ifPresent { append("jmax=$it\n") }
			interfaze.initPacketJunkSize.ifPresent { append("s1=$it\n") }
			interfaze.responsePacketJunkSize.ifPresent { append("s2=$it\n") }
			interfaze.initPacketMagicHeader.ifPresent { append("h1=$it\n") }
			interfaze.responsePacketMagicHeader.ifPresent { append("h2=$it\n") }
			interfaze.underloadPacketMagicHeader.ifPresent { append("h3=$it\n") }
			interfaze.transportPacketMagicHeader.ifPresent { append("h4=$it\n") }
			append("replace_peers=true\n")
		}

		for (peer in config.peers) {
			goConfig.apply {
				append(buildString {
					append("public_key=")
					append(peer.publicKey.toHex())
					append('\n')
				})
				peer.allowedIps.forEach {
					append("allowed_ip=").append(it.toString()).append('\n')
				}
				// Only the resolved address is written; an endpoint that did not resolve adds no
				// line.
				peer.endpoint.flatMap(InetEndpoint::getResolved).ifPresent { append("endpoint=$it\n") }
				peer.persistentKeepalive.ifPresent { append("persistent_keepalive_interval=$it\n") }
				peer.preSharedKey.ifPresent {
					append(buildString {
						append("preshared_key=")
						append(it.toHex())
						append('\n')
					})
				}
			}
		}

		//Setup builder
		val vpnService = withContext(callback.dispatcher) {
			callback.getVpnService()
		}

		if (vpnService.isFailure) {
			return errorResult(vpnService.errorCause)
		}

		vpnService.requireResult.Builder().apply {
			//Setup session
			setSession(tunnel.id.name)

			//Allowed/Disallowed application
			fun applyExcludeIncludeApps() {
				// Android forbids mixing allowed and disallowed apps, so only one list is applied,
				// and the include list wins. This app's own package is never allowed and is always
				// disallowed. Since that makes the disallowed list non-empty, it is applied
				// whenever no other app is included.
				val allowedApps = mutableListOf<String>()
				interfaze.includedApplications.forEach {
					if (it == context.packageName) return@forEach
					allowedApps.add(it)
				}
				//Setup disallowed
				val disallowedApps = interfaze.excludedApplications + context.packageName

				if (allowedApps.isNotEmpty()) {
					for (app in allowedApps) {
						addAllowedApplication(app)
					}
				} else if (disallowedApps.isNotEmpty()) {
					for (app in disallowedApps) {
						addDisallowedApplication(app)
					}
				}
			}

			applyExcludeIncludeApps()

			//Setup Addresses
			for (address in interfaze.addresses) {
				addAddress(address.address, address.mask)
			}

			//Setup dns
			val dnsServers = mutableListOf<String>()
			for (address in interfaze.dnsServers) {
				address.hostAddress?.let {
					dnsServers.add(it)
				}
			}
			for (server in dnsServers) {
				addDnsServer(server)
			}
			//Setup Search domains
			for (domain in interfaze.dnsSearchDomains) {
				addSearchDomain(domain)
			}


			//Setup Route
			var sawDefaultRoute = false
			for (peer in config.peers) {
				for (route in peer.allowedIps) {
					if (route.mask == 0) sawDefaultRoute = true
					addRoute(route.address, route.mask)
				}
			}
			// Allow both address families unless a single peer routes all traffic
			if (!sawDefaultRoute || config.peers.size != 1) {
				allowFamily(OsConstants.AF_INET)
				allowFamily(OsConstants.AF_INET6)
			}

			// Blocking mode is set for the descriptor passed to the native side; the MTU below
			// defaults to 1280 when the config has none.
			setBlocking(true)

			// Null makes the VPN follow the system default network.
			vpnService.requireResult.setUnderlyingNetworks(null)

			//Setup MTU
			setMtu(interfaze.mtu.orElse(1280))

			//Setup Metered
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				setMetered(false)
			}
		}.establish()?.let { tunFd ->
			Timber.i("Go backend ${GoBackend.awgVersion()}")

			// detachFd gives the descriptor to the native side, so the ParcelFileDescriptor no
			// longer closes it. A negative return means failure.
			currentTunnelHandle = GoBackend.awgTurnOn(
				tunnel.id.name,
				tunFd.detachFd(),
				goConfig.toString()
			)

			Timber.i("CurrentTunnelHandle  $currentTunnelHandle")

			if (currentTunnelHandle < 0) {
				Timber.w("Failed to establish tunnelHandle. It`s = $currentTunnelHandle")
				// No tunnel is up, so the next start must not see this code as a live handle.
				currentTunnelHandle = -1
				return errorResult(
					errorCause = BackendErrorCause.BackendInitFailed
				)
			}
			// Protected sockets send the tunnel's own encrypted traffic outside the VPN instead of
			// back into it.
			vpnService.requireResult.protect(GoBackend.awgGetSocketV4(currentTunnelHandle))
			vpnService.requireResult.protect(GoBackend.awgGetSocketV6(currentTunnelHandle))
			Timber.i("Sockets has been received")

		} ?: run {
			// establish returns null, for example when VPN permission is not granted or has been
			// revoked.
			Timber.w("Failed to establish fd")
			return errorResult(
				errorCause = BackendErrorCause.BackendInitFailed
			)
		}

		return successResult()
	}

	private suspend fun setTunnelDownInternal(id: TunnelId) : Result<Unit> {

		fun abort(errorCause: BackendErrorCause?) : Result<Unit> {
			return Result(
				status = Result.Status.Failure,
				errorCause = errorCause
			)
		}

		fun successResult() =
			Result(
				status = Result.Status.Success,
				data = Unit,
			)
		// Stopping with no live handle is reported as IllegalState, which the rollback in
		// setTunnelUp relies on being harmless.
		if (currentTunnelHandle == -1) {
			Timber.i("Tunnel handle is already -1. Abort")
			return abort(
				errorCause = BackendErrorCause.IllegalState
			)
		}

		if (!initIfNeeded()) {
			Timber.w("Illegal state. If we stop tunnel it must have been initialized")
			return abort(
				errorCause = BackendErrorCause.IllegalState
			)
		}

		val handleToClose = currentTunnelHandle

		// The handle is cleared before awgTurnOff. If that call throws, the backend still reads as
		// stopped, and getStatistic stops querying the closed handle.
		currentTunnelHandle = -1
		GoBackend.awgTurnOff(handleToClose)

		Timber.i("Tunnel $id has been turned off")
		return successResult()
	}
}
