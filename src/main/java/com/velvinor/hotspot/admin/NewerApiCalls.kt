/*
 * Wraps three platform calls from newer API levels as @JvmStatic methods that Java can call
 * statically. They are registerReceiver with flags, startForeground with a service type, and the
 * NotificationChannel constructor. Each passes its arguments through unchanged and returns the
 * platform result. None checks the API level itself.
 */
package com.velvinor.hotspot.admin

import android.app.Notification
import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

import com.velvinor.hotspot.monitor.PortalMonitorService
import com.velvinor.hotspot.usage.VelvinorFirewallService

object NewerApiCalls {
    @JvmStatic
    fun noOp() {}

    @JvmStatic
    fun registerReceiverWithFlags(
        service: PortalMonitorService,
        receiver: BroadcastReceiver,
        filter: IntentFilter,
        flags: Int,
    ): Intent? = service.registerReceiver(receiver, filter, flags)

    @JvmStatic
    fun startForegroundWithType(
        service: VelvinorFirewallService,
        id: Int,
        notification: Notification,
        type: Int,
    ) {
        service.startForeground(id, notification, type)
    }

    @JvmStatic
    fun newNotificationChannel(
        id: String,
        name: CharSequence,
        importance: Int
    ): NotificationChannel = NotificationChannel(id, name, importance)
}
