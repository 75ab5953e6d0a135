/*
 * Marker type for tunnel configurations; it declares no members.
 */
package net.alvanix.app.wg.android.data.model.base;

public interface TunnelConfig {
}
