package com.velvinor.hotspot.usage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * يعيد تشغيل خدمة مانع التطبيقات تلقائيًا بعد إعادة تشغيل الجهاز
 * (أو بعد تحديث التطبيق) إذا كانت ميزة منع التطبيقات مُفعّلة وكان هناك
 * تطبيق واحد على الأقل محظور.
 */
class UsageBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action returns here, before the store is read.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON" -> Unit
            else -> return
        }
        if (!UsageStore.firewallEnabled(context)) return
        if (UsageStore.blockedPackages(context).isEmpty()) return
        // runCatching drops any exception from sync, so onReceive never throws.
        runCatching { VelvinorFirewallService.sync(context) }
    }
}
