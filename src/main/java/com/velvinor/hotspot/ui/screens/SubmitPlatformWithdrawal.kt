/*
 * Sends a platform withdrawal through the repository and routes the outcome into the caller's
 * states. On success, the returned snapshot replaces profitState, the form flag is cleared and a
 * success message shows the amount. On failure, busyState is released and a user-facing error
 * message is stored.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.model.PlatformProfit
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.toUserFacingError

/**
 * إرسال عملية السحب: نداء الخادم، ثم تحديث الأرباح وإغلاق نموذج السحب
 * وإظهار نجاح بالرقم المقروء؛ أو إظهار رسالة الخطأ.
 */
private suspend fun submitPlatformWithdrawal(
    repo: PlatformAdminRepository,
    value: Double?,
    channelState: MutableState<String>,
    noteState: MutableState<String>,
    viewModel: AuthViewModel,
    profitState: MutableState<PlatformProfit?>,
    withdrawingState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    failureState: MutableState<String?>,
) {
    // A null value throws inside runCatching and reaches onFailure the same way a server error
    // does.
    runCatching {
        repo.withdrawPlatformProfit(value!!, channelState.value, noteState.value)
    }.onSuccess { snapshot ->
        profitState.value = snapshot
        withdrawingState.value = false
        viewModel.showSuccess("انسجل سحب ${adminMoney(adminPlain(value!!))}.")
    }.onFailure { error ->
        busyState.value = false
        failureState.value = error.toUserFacingError("تعذر تسجيل السحب.")
    }
}
