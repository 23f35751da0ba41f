package com.velvinor.hotspot.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Any received broadcast pokes the monitor loop awake. */
class PortalScreenReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // The intent is never inspected, so every delivered action wakes the loop.
    PortalMonitorWake.poke()
  }
}
