/*
 * Declares an empty marker interface that the shutdown path casts to VlessBackend.
 */
package net.alvanix.app.wg.android.backend.impl.vless

interface Callback
