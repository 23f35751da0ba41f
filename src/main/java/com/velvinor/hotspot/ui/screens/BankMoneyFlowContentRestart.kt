/*
 * Holds the complete argument list of one bankMoneyFlowContent call so that the call can be made
 * again as a plain (Composer, Int) function. The stored values never change after construction.
 * Each invoke replays them in the same order, and only the composer and the changed flags come
 * fresh from the caller.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import com.velvinor.hotspot.ui.AuthViewModel
import kotlin.jvm.functions.Function2

/**
 * Restart callback that calls bankMoneyFlowContent again with the captured arguments,
 * followed by the composer and the changed flags it is given.
 */
class BankMoneyFlowContentRestart(
    private val model: AuthViewModel,
    private val first: String,
    private val second: String,
    private val party: BankParty?,
    private val pair: Pair<String, String>,
    private val third: String,
    private val items: List<String>,
    private val enabled: Boolean,
    private val amount: Double?,
    private val label1: String,
    private val label2: String,
    private val label3: String,
    private val onResult: (String) -> Unit,
    private val text1: String,
    private val text2: String,
    private val onDismiss: () -> Unit,
    private val content: Function2<ColumnScope, Int, Unit>,
    private val onConfirm: () -> Unit,
    private val count1: Int,
    private val count2: Int,
    private val count3: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The composer and the changed flags are not stored but taken from each invocation, so one
     * instance can be invoked any number of times.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        // The arguments must keep the exact positional order of bankMoneyFlowContent's parameters.
        // Several share a type (the Strings, count1 to count3, onDismiss and onConfirm), so
        // swapping two of them would still compile but would pass the wrong values.
        bankMoneyFlowContent(
            model,
            first,
            second,
            party,
            pair,
            third,
            items,
            enabled,
            amount,
            label1,
            label2,
            label3,
            onResult,
            text1,
            text2,
            onDismiss,
            content,
            onConfirm,
            count1,
            count2,
            count3,
            composer,
            changed
        )
    }

}
