package net.alvanix.app.wg.android.backend.base;

/**
 * Declares no methods; it serves only as a type.
 */
public interface BackendController {
}
