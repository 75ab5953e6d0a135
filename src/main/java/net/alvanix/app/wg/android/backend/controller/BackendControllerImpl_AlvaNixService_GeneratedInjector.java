package net.alvanix.app.wg.android.backend.controller;

/**
 * Sets the VPN service's @Inject fields.
 */
public interface BackendControllerImpl_AlvaNixService_GeneratedInjector {
    void injectAlvaNixService(BackendControllerImpl.AlvaNixService alvaNixService);
}
