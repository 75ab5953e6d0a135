/*
 * Adapts each upstream value to what a downstream collector expects, with classId choosing one
 * fixed mapping per instance. Every branch except the Flow one transforms a single value and
 * passes the result straight to the wrapped collector. The sources include DataStore states,
 * connection statuses, backend states, stored preferences, authentication data and protocols. The
 * Flow branch instead collects a whole inner flow into the same collector, so inner flows are
 * drained in the order they arrive.
 */
package kotlinx.coroutines.flow

import androidx.datastore.core.Data
import androidx.datastore.core.Final
import androidx.datastore.core.ReadException
import androidx.datastore.core.State
import androidx.datastore.core.UnInitialized
import androidx.datastore.preferences.core.Preferences

import kotlin.Pair

import net.alvanix.app.wg.android.backend.controller.BackendControllerImpl
import net.alvanix.app.wg.android.data.common.preferences.StoreKeys
import net.alvanix.app.wg.android.data.model.authentication.AuthenticationData
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.model.network.ConnectionStatus
import net.alvanix.app.wg.android.data.repository.authentication.AuthenticationRepository
import net.alvanix.app.wg.android.ui.fragments.base.authenticated.AuthenticatedViewModel

/**
 * classId is fixed at construction and is read on every emit to pick a branch, so one instance
 * always applies the same mapping; an unlisted id falls to the String branch.
 */
class FlattenConcatCollector(val collector: FlowCollector<Any?>, val classId: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val s = ""
        when (classId) {
            // The cast makes overload resolution call the Flow overload below rather than recurse
            // into this method.
            0 -> { this.emit(value as Flow<*>) }
            1 -> {
                // Unwraps a DataStore state: only Data yields a value, and the two failure states
                // rethrow their stored exception into the downstream collector.
                collector.emit(
                    when (val r = value as State<*>) {
                        is ReadException -> {
                            throw r.readException
                        }
                        is Final -> {
                            throw r.finalException
                        }
                        is Data -> {
                            r.value
                        }
                        is UnInitialized -> {
                            // An uninitialized state reaching this point is treated as an internal
                            // DataStore error, not as an empty value.
                            throw IllegalStateException(
                                "This is a bug in DataStore. Please file a bug at: " +
                                    "https://issuetracker.google.com/issues/new?component=907884&template=1466542"
                            )
                        }
                    }
                )
            }

            2 -> {
                val type = (value as ConnectionStatus).type
                collector.emit(type)
            }

            3 -> {
                // The incoming value is ignored; every upstream emission becomes the same constant
                // pair.
                collector.emit(Pair(false, true))
            }

            4 -> {
                // The safe cast yields null for any state other than Up, so downstream sees null
                // while no tunnel is up.
                collector.emit((value as? BackendControllerImpl.State.Up)?.tunnel?.id)
            }

            5 -> {
                // When the preference is absent, s is emitted instead, so downstream never
                // receives null here.
                collector.emit((value as Preferences).get(StoreKeys.LinkedDeviceInfo) ?: s)
            }

            6 -> {
                collector.emit((value as Preferences).get(StoreKeys.AuthData) ?: s)
            }

            7 -> {
                val preferences = value as Preferences
                // TunnelId.fromString runs only when the key is stored; a missing key emits null.
                collector.emit(preferences.get(StoreKeys.LastTunnelId)?.let { TunnelId.fromString(it) })
            }

            8 -> {
                val preferences = value as Preferences
                collector.emit(preferences.get(StoreKeys.ActiveTunnelId)?.let { TunnelId.fromString(it) })
            }

            9 -> {
                // Matches the stored id against each Protocol; no match, or no stored id, falls
                // back to Awg.
                collector.emit(
                    Protocol.values().firstOrNull { protocol ->
                        protocol.id == (value as Preferences).get(StoreKeys.SelectedProtocol)
                    } ?: Protocol.Awg
                )
            }

            10 -> {
                // The first two internal states both count as unauthenticated
                val state = when ((value as AuthenticationRepository.InternalAuthenticationState).ordinal) {
                    0, 1 -> {
                        AuthenticatedViewModel.AuthenticationState.UnAuthenticated
                    }

                    // Ordinal 2 maps to Authenticated; any ordinal above 2 throws.
                    2 -> {
                        AuthenticatedViewModel.AuthenticationState.Authenticated
                    }

                    else -> throw NoWhenBranchMatchedException()
                }

                collector.emit(state)
            }

            11 -> {
                collector.emit(value.let {
                    val authData = value as AuthenticationData

                    // A valid demo account with subscriptionId 42 gives "Demo #42", a valid
                    // non-demo one gives firstName followed by " #42", and invalid data emits s.
                    if (authData.isValid()) {
                        "${if (authData.isDemo) "Demo" else authData.customer.firstName} #${authData.subscriptionId}"
                    } else s
                })
            }

            12 -> {
                collector.emit((value as AuthenticationData).isDemo)
            }

            13 -> {
                collector.emit((value as Protocol).isV2)
            }

            else -> {
                // Any other classId expects a String and emits whether it is non-empty.
                collector.emit((value as String).isNotEmpty())
            }
        }
    }

    suspend fun emit(value: Flow<*>) {
        // If the downstream collector is a ThrowingCollector, its stored exception is thrown
        // before the inner flow is collected at all.
        if (collector is ThrowingCollector) throw collector.e

        // Suspends until the inner flow completes, forwarding each of its elements unchanged.
        value.collect(collector)
    }
}
