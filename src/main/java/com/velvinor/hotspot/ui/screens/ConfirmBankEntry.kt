/*
 * Submits a bank entry and stores the returned document in done on success, or stores an error
 * message and runs the shake animation on failure, then clears busy.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.ui.screens.owner.problem

internal suspend fun confirmBankEntry(
    submit: suspend (BankEntry) -> BankDoc,
    entry: BankEntry,
    done: MutableState<BankDoc?>,
    shakeAnim: Animatable<Float, AnimationVector1D>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { submit(entry) }
        .onSuccess { done.value = it }
        .onFailure {
            error.value = problem(it, "\u062a\u0639\u0630\u0631 \u0625\u062a\u0645\u0627\u0645 \u0627\u0644\u0639\u0645\u0644\u064a\u0629\u060c \u0648\u0644\u0645 \u064a\u064f\u0633\u062c\u064e\u0651\u0644 \u0634\u064a\u0621.")
            shakeAnim.shake()
        }
    // Runs after either outcome because runCatching catches every throwable from submit, so busy
    // is always reset here.
    busy.value = false
}
