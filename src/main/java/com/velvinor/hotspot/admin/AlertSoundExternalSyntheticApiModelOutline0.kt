package com.velvinor.hotspot.admin

import android.app.Notification
import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

import com.velvinor.hotspot.monitor.PortalMonitorService
import com.velvinor.hotspot.usage.VelvinorFirewallService

object AlertSoundExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m() {}

    /**
     * This registerReceiver overload with flags needs API 26, so callers must check the level.
     */
    @JvmStatic
    fun m(
        service: PortalMonitorService,
        receiver: BroadcastReceiver,
        filter: IntentFilter,
        flags: Int,
    ): Intent? = service.registerReceiver(receiver, filter, flags)

    /**
     * startForeground with a service type needs API 29.
     */
    @JvmStatic
    fun m(
        service: VelvinorFirewallService,
        id: Int,
        notification: Notification,
        type: Int,
    ) {
        service.startForeground(id, notification, type)
    }

    /**
     * NotificationChannel exists from API 26.
     */
    @JvmStatic
    fun m(
        id: String,
        name: CharSequence,
        importance: Int
    ): NotificationChannel = NotificationChannel(id, name, importance)
}
