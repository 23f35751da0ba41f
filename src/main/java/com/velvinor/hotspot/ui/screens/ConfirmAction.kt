/*
 * Runs a confirm-then-submit flow for a bank entry. It builds a review message, shows it in a
 * warning prompt and links the prompt's callback to a coroutine through a CompletableDeferred.
 * Only a Yes answer calls submit, which runs on the IO dispatcher while busyState is true. A
 * success shows a result prompt, and doneState gets the result only when that prompt reports back.
 * A failure clears busyState, stores the message in errorState and calls BankUi.fail with the
 * shake animation.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks the operator to confirm the entry, then submits it once.
 */
internal fun confirm(
    context: Context,
    reviewTitle: String,
    entry: BankEntry,
    party: BankParty?,
    reviewingState: MutableState<Boolean>,
    errorState: MutableState<String>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    submit: suspend (BankEntry) -> BankDoc,
    doneState: MutableState<BankDoc?>,
    shake: Animatable<Float, AnimationVector1D>,
) {
    // Clears any earlier error before a new review begins.
    errorState.value = ""

    // When the operator has set a display currency that differs from the phone's,
    // make the operator's currency explicit in the review so they cannot
    // confuse the two or mis-read the amount.
    val operatorCurrency = operatorDisplayCurrencyCode()
    val deviceCurrency = systemCurrencyCode()
    // For example, an operator currency of USD on a device set to EUR appends " · USD" to the
    // amount, while matching codes add nothing.
    val operatorTag = if (operatorCurrency != deviceCurrency) " · $operatorCurrency" else ""

    // Step 1 — ask explicit confirmation. Nothing is sent until the operator taps Yes.
    reviewingState.value = true
    val amountStr = CurrencyUtils.formatAmount(entry.amount) + operatorTag
    // Falls back to the sender when the entry has no recipient; this value is used only when party
    // is null.
    val to = entry.to ?: entry.from
    val methodLine = if (!entry.method.isNullOrBlank()) "\n- Method: ${entry.method}" else ""
    val noteLine = if (!entry.note.isNullOrBlank()) "\n- Note: ${entry.note}" else ""
    // Explains what confirming changes for each kind of entry.
    val practicalLine = when (reviewTitle) {
        "Pay debt" -> "\n\nConfirming will reduce your payment CAP and the customer's share of the locked devices by this amount."
        "Owe money" -> "\n\nConfirming will refill your payment CAP and charge this much onto the customer + assign locked devices."
        "Add money" -> "\n\nConfirming will add this to your payment CAP."
        "Withdraw" -> "\n\nConfirming will subtract this from your payment CAP."
        else -> ""
    }
    val body = buildString {
        append("You are confirming the transaction with the details below:\n\n")
        append("- Amount: $amountStr\n")
        append("- Moving: ${BankStrings.entryLabel(entry.entryType)}\n")
        // The party line uses the party's display name first, then a non-blank to/from value, and
        // otherwise a dash.
        append("- Party: ${party?.displayName ?: to?.takeIf { it.isNotBlank() } ?: "—"}")
        append(methodLine)
        append(noteLine)
        append(practicalLine)
        // This closing line always names the operator currency, even when it matches the device's,
        // unlike the amount tag.
        append("\n\nFinal amount, ${operatorCurrency}.")
    }
    // Completed with true only for the "yes" option id; any other result completes it with false.
    val proceed = CompletableDeferred<Boolean>()
    BankAppPrompt.show(AppPrompt(
        title = "Confirm $reviewTitle?",
        message = body,
        kind = PromptKind.WARNING,
        options = listOf(
            PromptOption("yes", "Yes", accent = true),
            PromptOption("no", "No"),
        ),
        onResult = { proceed.complete(it == "yes") },
    ))
    // Launching on scope lets confirm return at once; the coroutine waits at await until the
    // prompt answers.
    scope.launch {
        if (!proceed.await()) {
            reviewingState.value = false
            return@launch
        }

        // Step 2 — operator approved; submit once.
        reviewingState.value = false
        busyState.value = true
        try {
            // submit runs off the calling dispatcher; the state writes after it happen back in
            // scope's context.
            val result = withContext(Dispatchers.IO) { submit(entry) }
            busyState.value = false
            BankUi.haptic(context)
            // doneState is set from the success prompt's callback, so callers see the finished
            // document only after the operator answers that prompt.
            BankAppPrompt.show(AppPrompt(
                title = "$reviewTitle done",
                message = successDetail(reviewTitle, result),
                kind = PromptKind.SUCCESS,
                onResult = { doneState.value = result },
            ))
        } catch (e: Exception) {
            busyState.value = false
            // A null exception message becomes "Failed", so a failure never leaves errorState
            // blank.
            errorState.value = e.message ?: "Failed"
            BankUi.fail(context, shake)
        }
    }
}
