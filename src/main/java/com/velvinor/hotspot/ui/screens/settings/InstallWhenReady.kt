package com.velvinor.hotspot.ui.screens.settings

import android.content.Context
import com.velvinor.hotspot.update.AppUpdater

/** Installs an update that has already been downloaded, via [AppUpdater.installReady]. */
internal suspend fun installWhenReady(context: Context) {
    // Suspends until AppUpdater.installReady returns, so callers need a coroutine.
    AppUpdater.installReady(context)
}
