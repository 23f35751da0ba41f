/*
 * Renders every withdrawal in the profit record as a row, cancelled ones included. Tapping an
 * active row writes that withdrawal into the caller-owned cancelling state. Cancelled rows cannot
 * be tapped, show their cancel reason, and have a faded, struck-through amount.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.PlatformProfit
import com.velvinor.hotspot.data.model.PlatformWithdrawal

@Composable
internal fun WithdrawalList(
    profit: PlatformProfit,
    cancelling: MutableState<PlatformWithdrawal?>,
) {
    // A divider goes before each row except the first, so none leads or trails the list.
    profit.withdrawals.forEachIndexed { i, withdrawal ->
        if (i > 0) AccDivider()
        val cancelled = withdrawal.cancelledAt != null
        // Clickable comes before padding, so the vertical padding is part of the tap area. It is
        // disabled for cancelled rows so they cannot be selected again.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = !cancelled) { cancelling.value = withdrawal }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the remaining width, pushing the amount to the row's end.
            Column(Modifier.weight(1f)) {
                // Only the non-null channel and note are joined. If both are null the result is
                // empty, and ifBlank falls back to the generic label.
                Text(
                    listOfNotNull(withdrawal.channel, withdrawal.note).joinToString(" · ")
                        .ifBlank { "سحب" },
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The creator is appended after a separator only when createdBy is non-null.
                Text(
                    stamp(withdrawal.createdAt) + (withdrawal.createdBy?.let { " · $it" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                )
                if (cancelled) {
                    // A null cancelReason leaves nothing after the colon.
                    Text(
                        "ملغي: ${withdrawal.cancelReason ?: ""}",
                        color = adminBad, fontSize = 12.sp,
                    )
                }
            }
            Text(
                adminMoney(withdrawal.amount),
                color = if (cancelled) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
                        else MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
                textDecoration = if (cancelled) TextDecoration.LineThrough else null,
            )
        }
    }
}
