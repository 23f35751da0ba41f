/*
 * Saves a new or changed PIN and drives the multi-step setup flow by writing into Compose state
 * holders that the caller owns.
 */
package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.AuthViewModel
import kotlin.coroutines.cancellation.CancellationException

/**
 * Change mode sends the verified current PIN to changePin, while Create and Forgot send the
 * password to setPin. On success, done(null) clears the error, then a mode-specific message is
 * shown and onDone runs. Cancellation is rethrown so the coroutine stops. An
 * AUTH_CURRENT_PASSWORD_INVALID error clears the password and returns to step 0. Any other failure
 * goes back to step 1.
 */
internal suspend fun submitPinSetup(mode: PinSetupMode, model: AuthViewModel, pin: String, current: MutableState<String>, password: MutableState<String>, done: (String?) -> Unit, onDone: () -> Unit, passwordError: MutableState<String>, step: MutableState<Int>) { runCatching { if (mode == PinSetupMode.Change) model.account.changePin(current.value, pin) else model.account.setPin(password.value, pin) }.onSuccess { done(null); val message = when (mode) { PinSetupMode.Create -> "تم إنشاء رمزك الشخصي. بيُطلب قبل أي عملية مالية."; PinSetupMode.Change -> "تم تغيير رمزك الشخصي."; PinSetupMode.Forgot -> "تم حفظ رمزك الشخصي الجديد." }; model.showSuccess(message); onDone() }.onFailure { error -> if (error is CancellationException) throw error; val message = error.apiText("تعذر حفظ الرمز."); done(message); if ((error as? ApiException)?.code == "AUTH_CURRENT_PASSWORD_INVALID") { passwordError.value = message; password.value = ""; step.value = 0 } else step.value = 1 } }
