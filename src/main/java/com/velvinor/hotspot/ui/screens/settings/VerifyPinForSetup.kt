/*
 * Checks an entered PIN with the server, then stores it in current for a later changePin call and
 * advances step to 1.
 */
package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.ui.AuthViewModel
import kotlin.coroutines.cancellation.CancellationException

/**
 * A failure other than cancellation reports its message through done and leaves step and current
 * unchanged.
 */
internal suspend fun verifyPinForSetup(model: AuthViewModel, pin: String, done: (String?) -> Unit, current: MutableState<String>, step: MutableState<Int>) { runCatching { model.account.verifyPin(pin) }.onSuccess { current.value = pin; done(null); step.value = 1 }.onFailure { if (it is CancellationException) throw it; done(it.apiText("تعذر التحقق من الرمز.")) } }
