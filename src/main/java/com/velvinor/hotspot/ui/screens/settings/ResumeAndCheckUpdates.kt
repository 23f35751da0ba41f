package com.velvinor.hotspot.ui.screens.settings

import android.content.Context
import com.velvinor.hotspot.update.AppUpdater

/**
 * Run from the lifecycle observer: first resumes a pending update that was
 * waiting on the install permission (see [AppUpdater.resumeAfterPermission]),
 * then quietly checks for a newer build.
 */
internal suspend fun resumeAndCheckUpdates(context: Context) {
    // Sequential: the pending update is resumed before the check for a newer build starts.
    AppUpdater.resumeAfterPermission(context)
    AppUpdater.checkQuietly(context)
}
