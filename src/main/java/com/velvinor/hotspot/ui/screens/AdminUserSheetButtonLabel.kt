/*
 * Renders the bold wallet-button label, reading the credit flag and amount from shared state on
 * each composition so the text follows edits made elsewhere.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class AdminUserSheetButtonLabel(
    private val creditState: MutableState<Boolean>,
    private val amountState: MutableState<String>
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        val credit = creditState.value
        val amount = amountState.value
        // Whitespace-only input, e.g. "  ", becomes empty so the label carries no stray spaces.
        val resolvedAmount = amount.ifBlank { "" }
        // True selects deposit-into-wallet wording; false selects payout-from-wallet wording.
        Text(
            if (credit) "إيداع $resolvedAmount في محفظته" else "صرف $resolvedAmount من محفظته",
            fontWeight = FontWeight.Bold,
        )
    }

}
