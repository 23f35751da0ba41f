/*
 * Stops the current alert tone and vibration through AlertSound.stop() for any broadcast it
 * receives. ACTION names the broadcast it is meant for.
 */
package com.velvinor.hotspot.admin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** يوقف نغمة التنبيه والاهتزاز عند استلامه. */
class AlertStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        AlertSound.stop()
    }

    companion object {
        const val ACTION = "com.velvinor.hotspot.admin.STOP_ALERT_SOUND"
    }
}
