package com.velvinor.hotspot

import android.app.Application
import com.velvinor.hotspot.diagnostics.CrashReporter
import com.velvinor.hotspot.diagnostics.FieldLog
import com.velvinor.hotspot.push.Push
import com.velvinor.hotspot.system.NetworkRouting

class VelvinorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Also called from MainActivity.onCreate, with the application context.
        NetworkRouting.init(this)
        // Start the field-diagnostic log before the rest of startup.
        FieldLog.attach(this)
        // Then arm crash capture.
        CrashReporter.install()
        Push.init(this)
    }
}
