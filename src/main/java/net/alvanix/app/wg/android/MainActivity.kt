/*
 * Declares an Android activity that shows Flutter content, using FlutterActivity's behavior
 * unchanged.
 */
package net.alvanix.app.wg.android

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
