/*
 * Revokes one session by its id through the account service and reports the result.
 */
package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.runtime.MutableIntState

import com.velvinor.hotspot.data.model.SessionItem
import com.velvinor.hotspot.ui.AuthViewModel

internal suspend fun revokeDeviceSession(model: AuthViewModel, item: SessionItem, reload: MutableIntState) {
    runCatching { model.account.revokeSession(item.id) }
        .onSuccess {
            model.showSuccess("تم إخراج الجهاز من حسابك.")
            // Only a successful revoke bumps reload, so readers of that state rerun.
            reload.intValue = reload.intValue + 1
        }.onFailure { model.showError(it.apiMessage("تعذر إخراج الجهاز.")) }
}
