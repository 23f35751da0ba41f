/*
 * Suspending wrapper that hands starting an update to AppUpdater.
 */
package com.velvinor.hotspot.ui.screens.settings

import android.content.Context
import com.velvinor.hotspot.update.AppUpdater

internal suspend fun startUpdate(context: Context) {
    AppUpdater.start(context)
}
