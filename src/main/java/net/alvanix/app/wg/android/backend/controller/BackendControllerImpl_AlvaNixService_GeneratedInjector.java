package net.alvanix.app.wg.android.backend.controller;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface BackendControllerImpl_AlvaNixService_GeneratedInjector {
}
