package com.velvinor.hotspot.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.velvinor.hotspot.admin.AdminTopupAlertService
import com.velvinor.hotspot.system.CaptivePortalWatcher

/**
 * Re-arms passive portal monitoring after a boot or an app update.
 *
 * The monitor service is started only when a stored session exists and is not
 * expired; an expired session is cleared instead.
 */
class PortalMonitorBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Any other action is ignored.
    if (
      intent.action != Intent.ACTION_BOOT_COMPLETED &&
      intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
    ) return

    // These re-arm before the session check, so they run even without a stored session.
    PortalWatchJobService.schedule(context)
    CaptivePortalWatcher.register(context)
    AdminTopupAlertService.sync(context)

    // A failing session read is treated as no session, and then the monitor service is not
    // started.
    val session = runCatching { PortalSessionRegistry.current(context) }.getOrNull() ?: return
    if (session.isExpired()) {
      PortalSessionRegistry.clear(context)
      return
    }

    PortalMonitorService.start(context)
  }
}
