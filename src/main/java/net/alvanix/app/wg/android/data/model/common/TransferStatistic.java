/*
 * Immutable pair of received and sent byte counts with value equality, where the shared Null
 * instance holds zero for both. isVerbose is worked out once in the constructor and is left out of
 * equals, hashCode and toString, which compare and print only the two counters.
 */
package net.alvanix.app.wg.android.data.model.common;

public final class TransferStatistic {
    public static final TransferStatistic Null = new TransferStatistic(0L, 0L);
    public final long rxBytes;
    public final long txBytes;
    public final boolean isVerbose;

    public TransferStatistic(long rxBytes, long txBytes) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        // True when either counter is positive; both zero, as in Null, or both negative give
        // false.
        isVerbose = rxBytes > 0 || txBytes > 0;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TransferStatistic)) return false;
        TransferStatistic statistic = (TransferStatistic) o;
        if (this.rxBytes != statistic.rxBytes) {
            return false;
        } else {
            return this.txBytes == statistic.txBytes;
        }
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.rxBytes) * 31 + Long.hashCode(this.txBytes);
    }

    @Override
    public final String toString() {
        return "TransferStatistic(rxBytes=" + this.rxBytes + ", txBytes=" + this.txBytes + ")";
    }
}
