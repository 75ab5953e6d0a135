/*
 * Holds the current entry point strings in memory as one EntryPoints value inside an
 * AtomicReference, so a list and its timestamp are swapped together; it starts as
 * EntryPoints.Null.
 */
package net.alvanix.app.wg.android.data.repository.entrypoint.source.local

import java.util.concurrent.atomic.AtomicReference

class EntryPointsLocalDataSource {

    @JvmField
    val points = AtomicReference<EntryPoints>(EntryPoints.Null)

    class EntryPoints(
        @JvmField val points: List<String> = emptyList(),
        @JvmField val ts: Long = System.currentTimeMillis()) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EntryPoints) return false
            if (points != other.points) return false
            if (ts != other.ts) return false
            return true
        }

        override fun hashCode(): Int {
            var result = points.hashCode()
            result = 31 * result + ts.hashCode()
            return result
        }

        override fun toString(): String {
            return "EntryPoints(points=$points, ts=$ts)"
        }

        companion object {

            /**
             * Its -1 timestamp keeps it unequal to a freshly built empty EntryPoints, whose ts is
             * the current time.
             */
            @JvmField
            val Null = EntryPoints(emptyList(), -1)
        }
    }
}
