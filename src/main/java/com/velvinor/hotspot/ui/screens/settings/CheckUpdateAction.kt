/*
 * Runs an update check through AppUpdater, then reads AppUpdater.state once check returns; only an
 * UpToDate result produces a message here, and every other state is left without one.
 */
package com.velvinor.hotspot.ui.screens.settings

import android.content.Context
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.update.AppUpdater
import com.velvinor.hotspot.update.UpdateState

internal class CheckUpdateAction(
    private val updateContext: Context,
    private val viewModel: AuthViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // إن كان التطبيق محدَّثًا تؤكَّد النتيجة للمستخدم.
        AppUpdater.check(updateContext, true)
        if (AppUpdater.state is UpdateState.UpToDate) {
            viewModel.showSuccess("عندك آخر إصدار (\u200e1.1).")
        }
    }
}
