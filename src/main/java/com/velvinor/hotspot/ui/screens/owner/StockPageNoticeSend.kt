/*
 * Sends the owner test notice through the account. On success it shows a confirmation, and on
 * failure it shows the exception's API text, falling back to a fixed message.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.settings.apiText

internal suspend fun sendStockNotice(viewModel: AuthViewModel, sending: MutableState<Boolean>) {
    val doneResult = runCatching {
        viewModel.account.ownerTestNotice()
    }.onSuccess {
        viewModel.showSuccess("انرسل تقرير المخزون. بيوصلك إشعار خلال دقائق.")
    }
    val doneException = doneResult.exceptionOrNull()
    if (doneException != null) {
        viewModel.showError(doneException.apiText("تعذر الإرسال."))
    }
    // This runs on both paths, so sending is reset whether the send succeeded or failed.
    sending.value = false
}
