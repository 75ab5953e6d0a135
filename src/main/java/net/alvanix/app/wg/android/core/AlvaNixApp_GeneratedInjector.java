package net.alvanix.app.wg.android.core;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface AlvaNixApp_GeneratedInjector {
}
