/*
 * Calls revokeOtherSessions on the account service and shows the outcome. Only success increments
 * reload, which makes readers of that state rerun.
 */
package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.runtime.MutableIntState

import com.velvinor.hotspot.ui.AuthViewModel

internal suspend fun revokeOtherDeviceSessions(model: AuthViewModel, reload: MutableIntState) {
    runCatching { model.account.revokeOtherSessions() }
        .onSuccess {
            model.showSuccess("خرجت الأجهزة الأخرى من حسابك.")
            reload.intValue = reload.intValue + 1
        }.onFailure { model.showError(it.apiMessage("تعذر إخراج الأجهزة.")) }
}
