/*
 * Sends the composed title and body to the chosen owner audience and reports the result through
 * the view model. This function only ever clears the sending flag and never sets it.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.data.model.PlatformNetwork
import com.velvinor.hotspot.ui.AuthViewModel

internal suspend fun sendOwnerMessage(
    viewModel: AuthViewModel,
    audience: MutableState<String>,
    title: MutableState<String>,
    body: MutableState<String>,
    target: MutableState<PlatformNetwork?>,
    sending: MutableState<Boolean>,
) {
    runCatching {
        viewModel.platformAdmin.messageOwners(
            audience = audience.value,
            title = title.value,
            body = body.value,
            networkId = target.value?.id,
        )
    }.onSuccess {
        viewModel.showSuccess("وصلت الرسالة لـ ${it.owners} صاحب شبكة.")
        // Fields are cleared only on success, so a failed message stays in place for another
        // attempt.
        title.value = ""
        body.value = ""
    }.onFailure {
        viewModel.showError(it.message ?: "تعذر الإرسال.")
    }
    // runCatching absorbs the failure, so this line runs after either outcome.
    sending.value = false
}
