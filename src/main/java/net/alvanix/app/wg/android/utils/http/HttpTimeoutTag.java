/*
 * Marker with no fields. Every instance equals every other, all share one hash code, and each
 * prints the same fixed timeout of 1250.
 */
package net.alvanix.app.wg.android.utils.http;

public final class HttpTimeoutTag {

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HttpTimeoutTag)) {
            return false;
        }
        // With no fields to compare, any other HttpTimeoutTag counts as equal.
        return true;
    }

    @Override
    public final int hashCode() {
        // Built from a constant, so all equal instances hash alike as equals requires.
        return Long.hashCode(1250L);
    }

    @Override
    public final String toString() {
        return "HttpTimeoutTag(timeout=1250)";
    }
}
