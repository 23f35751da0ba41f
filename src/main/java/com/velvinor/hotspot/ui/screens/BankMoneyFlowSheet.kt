/*
 * Lays out a full-screen money-flow form. A header shows the party and its standing, and a sheet
 * below it holds the step-driven form content. The composable keeps no state of its own. Every
 * MutableState, the FocusRequester and the shake animation go straight through to
 * MoneyFlowSheetContent, so the caller owns them and reads the amount, method, reference and note
 * back from them.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

@Composable
internal fun MoneyFlowSheet(
    title: String,
    party: BankParty,
    partyLabel: String,
    standing: Pair<String, String>,
    step: Int,
    explain: String,
    shake: Animatable<Float, AnimationVector1D>,
    over: Boolean,
    maxText: String,
    max: Double?,
    withMethod: Boolean,
    chosen: BankMethod?,
    withNote: Boolean,
    value: Long,
    errorState: MutableState<String?>,
    amountFocus: FocusRequester,
    amountState: MutableState<String>,
    methods: List<BankMethod>,
    methodState: MutableState<String>,
    referenceState: MutableState<String>,
    noteState: MutableState<String>,
    busyState: MutableState<Boolean>,
    reviewingState: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    // Content scrolls as one unit and is padded for the IME, so it stays in view
    // above the keyboard.
    Column(
        modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
    ) {
        // onClose also serves as the header's back action, so going back and closing the sheet
        // take the same path.
        BankHeader(title = title, onBack = onClose) {
            MoneyFlowHeaderContent(party = party, partyLabel = partyLabel, standing = standing)
        }
        BankSheet {
            // Only the sheet content gets the form states and flags. The header gets just the
            // party, its label and its standing.
            MoneyFlowSheetContent(
                step = step, explain = explain, shake = shake, over = over, maxText = maxText,
                max = max, withMethod = withMethod, chosen = chosen, withNote = withNote, value = value,
                errorState = errorState, amountFocus = amountFocus, amountState = amountState,
                methods = methods, methodState = methodState, referenceState = referenceState,
                noteState = noteState, busyState = busyState, reviewingState = reviewingState,
            )
        }
        // A fixed gap after the sheet keeps the last control away from the bottom edge when the
        // column is scrolled to its end.
        Spacer(Modifier.height(30.dp))
    }
}
