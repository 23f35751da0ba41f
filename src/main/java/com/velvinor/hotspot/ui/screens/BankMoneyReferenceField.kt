/*
 * Adds a reference input, spaced from what comes before it and bound to the caller's reference
 * state, for use only inside AnimatedVisibility content.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.BankMoneyReferenceField(reference: MutableState<String>) {
    Column(Modifier) {
        Spacer(Modifier.height(12.dp))
        // Each edit keeps only its first 60 characters before it is stored, so a longer paste is
        // cut at the end.
        FlowField(
            reference.value,
            "رقم الحوالة أو المرجع",
            true,
        ) { reference.value = it.take(60) }
    }
}
