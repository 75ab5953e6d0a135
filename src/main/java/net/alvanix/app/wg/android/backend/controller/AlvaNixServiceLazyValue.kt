/*
 * Lets the VPN service build its scope, notification manager and retry intent through one function
 * type, chosen by the kind given at construction. invoke builds a new value on every call, so a
 * caller that wants a single instance must keep it, and the Any result has to be cast to the type
 * that matches the kind.
 */
package net.alvanix.app.wg.android.backend.controller

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope

/**
 * Builds one of three values by kind: 0 the service scope, 1 the notification manager, any other
 * value the retry PendingIntent.
 */
internal class AlvaNixServiceLazyValue(
    private val service: BackendControllerImpl.AlvaNixService,
    val kind: Int
) : () -> Any {
  public override fun invoke(): Any = when (kind) {
    // Coroutines here are cancelled along with serviceScopeJob and run on the main dispatcher.
    0 -> CoroutineScope(service.serviceScopeJob + service.appDispatchers.main)
    1 -> service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Request code 0 with UPDATE_CURRENT reuses one PendingIntent for this action; IMMUTABLE is
    // required when targeting Android 12 or later. It sends the retry action back to the service.
    else -> PendingIntent.getService(
        service,
        0,
        Intent(service, BackendControllerImpl.AlvaNixService::class.java).apply {
          action = "net.alvanix.app.wg.android.backend.controller.ACTION_RETRY"
        },
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }
}
