/*
 * Sends the current, new and repeated password to the account service. Success shows a message and
 * calls onDone, while failure writes the message into error rather than the view model.
 */
package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.ui.AuthViewModel

internal suspend fun changePasswordAndNotify(
    model: AuthViewModel, current: MutableState<String>, next: MutableState<String>, again: MutableState<String>,
    onDone: () -> Unit, busy: MutableState<Boolean>, error: MutableState<String>,
) {
    runCatching { model.account.changePassword(current.value, next.value, again.value) }
        .onSuccess {
            // busy is reset in both branches, before any other step runs.
            busy.value = false
            model.showSuccess("تم تغيير كلمة المرور. خرجنا من أجهزتك الثانية، وهذا الجوال باقي داخل.")
            onDone()
        }.onFailure { busy.value = false; error.value = it.apiMessage("تعذر تغيير كلمة المرور.") }
}
