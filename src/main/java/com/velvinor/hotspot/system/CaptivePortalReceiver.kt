/*
 * Moves each broadcast's work to a new thread: it waits for CaptivePortalWatcher's verdict on the
 * extra's network, forwards the event, then schedules CaptivePortalRearmJob.
 */
package com.velvinor.hotspot.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network

class CaptivePortalReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val network = intent.getParcelableExtra<Network>(ConnectivityManager.EXTRA_NETWORK)
        // goAsync keeps the broadcast pending after onReceive returns, until finish runs on the
        // worker thread.
        val pending = goAsync()
        Thread {
            try {
                CaptivePortalWatcher.awaitVerdict(context.applicationContext, network)
                CaptivePortalWatcher.onNetworkEvent(context.applicationContext, network)
                CaptivePortalRearmJob.schedule(context.applicationContext)
            } catch (_: Throwable) {
            }
            pending.finish() // always release the receiver, even on failure
        }.start()
    }
}
