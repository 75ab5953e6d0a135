/*
 * Holds per-protocol tunnel lists kept in files, plus the last-tunnel, active-tunnel and
 * selected-protocol choices kept in a preferences DataStore. Tunnel reads go through an in-memory
 * cache that is filled from FilesTunnelsDataStore on a miss. Writes and clears drop the cache
 * entry first, so the next read reloads from files. Every cache or file access for a protocol runs
 * under that protocol's mutex, so work on one protocol never interleaves while different protocols
 * can proceed in parallel.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.alvanix.app.wg.android.data.common.preferences.StoreKeys
import net.alvanix.app.wg.android.data.common.preferences.safeData
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs
import net.alvanix.app.wg.android.data.model.common.NullableValue
import net.alvanix.app.wg.android.data.model.common.Protocol
import net.alvanix.app.wg.android.data.model.common.TunnelId
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.comparator.TunnelComparator
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.files.FilesTunnelsDataStore
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.files.clearTunnels
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.files.fetchConfigs
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.files.fetchTunnelsData
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.files.setTunnels
import net.alvanix.app.wg.android.data.repository.tunnels.source.local.model.TunnelsData
import timber.log.Timber

class TunnelsLocalDataSource(
    private val filesDataSource: FilesTunnelsDataStore,
    private val tunnelComparator: TunnelComparator,
    private val preferencesStore: DataStore<Preferences>,
) {
    // One lock per protocol, guarding both the cache and the file access
    private val mutexMap: Map<Protocol, Mutex> = Protocol.values.associateWith { Mutex() }
    /**
     * Cached data per protocol. A wrapper holding null still counts as a miss, because readers
     * check its value, so files are read again.
     */
    private val dataCache = ConcurrentHashMap<Protocol, NullableValue<TunnelsData>>()

    // Ids are stored in TunnelId's string form; an absent key gives null.
    val lastTunnelId: Flow<TunnelId?> = preferencesStore.safeData()
        .map { preferences -> preferences[StoreKeys.LastTunnelId]?.let { TunnelId.fromString(it) } }

    val activeTunnelIdFlow: Flow<TunnelId?> = preferencesStore.safeData()
        .map { preferences -> preferences[StoreKeys.ActiveTunnelId]?.let { TunnelId.fromString(it) } }

    // The protocol is stored by id; Awg when none (or an unknown one) is stored.
    val selectedProtocolFlow: Flow<Protocol> = preferencesStore.safeData()
        .map { preferences ->
            Protocol.values.firstOrNull { it.id == preferences[StoreKeys.SelectedProtocol] } ?: Protocol.Awg
        }

    /**
     * Each setter passes its edit object to DataStore edit, which applies the change atomically.
     */
    suspend fun setLastTunnelId(tunnelId: TunnelId?) {
        preferencesStore.edit(SetLastTunnelIdEdit(tunnelId))
    }

    suspend fun setActiveTunnelId(tunnelId: TunnelId?) {
        preferencesStore.edit(SetActiveTunnelIdEdit(tunnelId))
    }

    suspend fun setProtocol(protocol: Protocol) {
        preferencesStore.edit(SetProtocolEdit(protocol))
    }

    /**
     * Returns a sorted copy using tunnelComparator; when no data is stored it returns an empty
     * list, not null.
     */
    suspend fun fetchTunnels(protocol: Protocol): List<Tunnel> {
        return fetchTunnelsInternal(protocol)?.sortedWith(tunnelComparator) ?: emptyList()
    }

    /**
     * Searches only the list for the id's own protocol. Returns null when that list is missing or
     * has no matching id.
     */
    suspend fun fetchTunnel(id: TunnelId): Tunnel? {
        return fetchTunnelsInternal(id.protocol)?.firstOrNull { tunnel ->
            tunnel.id == id
        }
    }

    suspend fun setTunnels(protocol: Protocol, tunnels: List<Pair<Tunnel, TunnelConfigs>>) {
        getMutex(protocol).withLock {
            // The entry is dropped even when nothing is written below, so the next read reloads
            // from files.
            dataCache.remove(protocol)

            if (tunnels.isEmpty()) {
                Timber.i("No configs to save. We would rather leave old ones")
            } else {
                filesDataSource.setTunnels(protocol, tunnels)
            }
        }
    }

    suspend fun clearTunnels(protocol: Protocol) {
        getMutex(protocol).withLock {
            // The cache is cleared before the files, both under the lock, so no reader can refill
            // the cache from files in the middle of the clear.
            dataCache.remove(protocol)

            filesDataSource.clearTunnels(protocol)
        }
    }

    /**
     * Returns true when no data is on disk, when the data is not valid, or when its age has
     * reached the TTL. selectedOnly picks SELECTED_DATA_TTL instead of DATA_TTL.
     */
    suspend fun isExpired(protocol: Protocol, selectedOnly: Boolean) = getMutex(protocol).withLock {
        val cached: TunnelsData = dataCache[protocol]?.value ?: run {
            // Returning here skips caching, so the next call reads the files again.
            val newData = filesDataSource.fetchTunnelsData(protocol) ?: return@withLock true

            dataCache[protocol] = NullableValue(newData)
            newData
        }
        // The check uses <=, so with timestamp T and a clock reading of exactly T + DATA_TTL, the
        // data already counts as expired.
        !cached.isValid || if (selectedOnly) {
            (cached.timestamp + TunnelsData.SELECTED_DATA_TTL) <= System.currentTimeMillis()
        } else {
            (cached.timestamp + TunnelsData.DATA_TTL) <= System.currentTimeMillis()
        }
    }

    /**
     * Configs are never cached. The lock only keeps this file read from overlapping a write or
     * clear of the same protocol.
     */
    suspend fun fetchConfigs(id: TunnelId): TunnelConfigs? = getMutex(id.protocol).withLock {
        return@withLock filesDataSource.fetchConfigs(id)
    }

    private suspend fun fetchTunnelsInternal(protocol: Protocol): List<Tunnel>? {
        return getMutex(protocol).withLock {
            val cached: TunnelsData? = dataCache[protocol]?.value

            // On a miss, loads from files and caches the result, even when it is null.
            cached?.tunnels ?: run {
                val newData = filesDataSource.fetchTunnelsData(protocol)

                dataCache[protocol] = NullableValue(newData)
                newData?.tunnels
            }
        }
    }

    /**
     * The !! relies on mutexMap having one mutex for each entry of Protocol.values. A protocol
     * outside that set throws NullPointerException.
     */
    private fun getMutex(protocol: Protocol): Mutex {
        return mutexMap[protocol]!!
    }
}
