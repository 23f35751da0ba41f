/*
 * Lists the pending top-up for review as labelled lines, and any empty value shows as a dash. Each
 * line's edit action writes a step index into topupStep: 0 for bank and account, 2 for amount and
 * depositor name, 1 for receipt and note.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.PaymentMethod
import com.velvinor.hotspot.ui.AuthUiState

class ReviewSection(
    private val selectedBank: PaymentMethod?,
    private val topupStep: MutableState<Int>,
    private val state: AuthUiState
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        ReviewLine(
            label = "البنك",
            value = selectedBank?.displayName ?: selectedBank?.name ?: "—",
            multiline = false,
            onEdit = { topupStep.value = 0 }
        )
        ReviewLine(
            label = "الحساب",
            value = selectedBank?.accountNumber?.let { "\u200E$it" } ?: "—",
            multiline = false,
            onEdit = { topupStep.value = 0 }
        )
        ReviewLine(
            label = "المبلغ",
            value = "\u200F${state.topupAmount.ifBlank { "—" }} ريال",
            multiline = false,
            onEdit = { topupStep.value = 2 }
        )
        ReviewLine(
            label = "اسم المودع",
            value = state.topupDepositorName.ifBlank { "—" },
            multiline = false,
            onEdit = { topupStep.value = 2 }
        )
        // Uses the picked receipt's file name first, then the shared receipt's file name.
        ReviewLine(
            label = "السند",
            value = state.topupReceiptFileName
                ?: state.sharedReceipt?.fileName
                ?: "—",
            multiline = state.topupNote.isBlank(),
            onEdit = { topupStep.value = 1 }
        )
        if (state.topupNote.isNotBlank()) {
            ReviewLine(
                label = "ملاحظة",
                value = state.topupNote,
                multiline = true,
                onEdit = { topupStep.value = 1 }
            )
        }
    }
}
