/*
 * Network kinds, where Null is a named constant rather than null.
 */
package net.alvanix.app.wg.android.data.model.network;

public enum NetworkType {
    Null,
    Wifi,
    Cellular,
    Other
}
