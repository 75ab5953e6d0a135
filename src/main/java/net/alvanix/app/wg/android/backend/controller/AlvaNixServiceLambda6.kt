package net.alvanix.app.wg.android.backend.controller

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import net.alvanix.app.wg.android.utils.coroutines.AppDispatchers

/**
 * Builds one of three values by kind: 0 the service scope, 1 the notification manager, any other
 * value the retry PendingIntent.
 */
internal class AlvaNixServiceLazyValue(
    private val service: BackendControllerImpl.AlvaNixService,
    val kind: Int
) : () -> Any {
  public override fun invoke(): Any = when (kind) {
    0 -> {
      val serviceScopeJob: CompletableJob = this.service.serviceScopeJob
      val appDispatchers: AppDispatchers = this.service.appDispatchers
      val main: CoroutineDispatcher = appDispatchers.main
      // Coroutines here are cancelled along with serviceScopeJob and run on the main dispatcher.
      CoroutineScope(serviceScopeJob.plus(main))
    }
    1 -> {
      this.service.getSystemService("notification") as NotificationManager
    }
    else -> {
      // Request code 0 with UPDATE_CURRENT reuses one PendingIntent for this action; IMMUTABLE is
      // required when targeting Android 12 or later.
      val intent: Intent = Intent(this.service, BackendControllerImpl.AlvaNixService::class.java).apply { 
          this.action = "net.alvanix.app.wg.android.backend.controller.ACTION_RETRY"
      }
      // Pending intent that sends the retry action back to the service
      val pendingIntent: PendingIntent = PendingIntent.getService(
          this.service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      pendingIntent
    }
  }
}
