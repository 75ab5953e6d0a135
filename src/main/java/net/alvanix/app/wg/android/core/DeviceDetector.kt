/*
 * Makes the utils package's DeviceDetector usable under the core package name without a second
 * type.
 */
package net.alvanix.app.wg.android.core

typealias DeviceDetector = net.alvanix.app.wg.android.utils.device.DeviceDetector
