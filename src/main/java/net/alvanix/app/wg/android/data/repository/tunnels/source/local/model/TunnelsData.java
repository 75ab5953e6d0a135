/*
 * Holds a saved tunnel list together with the time it was written and a validity flag, plus two
 * cache lifetimes in milliseconds.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local.model;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.alvanix.app.wg.android.data.model.base.Tunnel;

/**
 * {@link TunnelsData} tunnel data store.
 */
public final class TunnelsData {
    /**
     * One day is 86,400,000 ms; SELECTED_DATA_TTL below is three hours, 10,800,000 ms.
     */
    public static final long DATA_TTL = TimeUnit.DAYS.toMillis(1L);
    public static final long SELECTED_DATA_TTL = TimeUnit.HOURS.toMillis(3L);

    public final long timestamp;
    public final boolean isValid;
    /**
     * The stored tunnels, ids only.
     */
    public final ArrayList<Tunnel> tunnels;

    public TunnelsData(long timestamp, boolean isValid, ArrayList<Tunnel> tunnels) {
        this.timestamp = timestamp;
        this.isValid = isValid;
        this.tunnels = tunnels;
    }
}
