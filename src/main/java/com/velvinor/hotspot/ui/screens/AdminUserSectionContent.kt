/*
 * Renders a form for crediting or debiting a platform user's balance, with a direction toggle,
 * amount and note fields, a target-account picker and a submit button. All inputs live in
 * MutableState holders passed in by the caller, so every edit writes straight back into the
 * caller's state and triggers recomposition. The submit button is enabled only once the amount
 * parses as a number and the note is long enough. On submit it calls the view model's balance
 * adjustment, then clears the amount and note.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.PlatformUserProfile
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTextField

/** Balance adjustment section of the admin user sheet: direction, amount, note and target account. */
class AdminUserSectionContent(
    private val muted: Color,
    private val amount: MutableState<String>,
    private val note: MutableState<String>,
    private val viewModel: AuthViewModel,
    private val user: PlatformUserProfile,
    private val ledgerNetworkId: MutableState<String?>,
    private val credit: MutableState<Boolean>,
    private val brand: Color,
    private val state: AuthUiState,
) {
    /**
     * Emits its controls top to bottom, so it must be called from a composable inside a column
     * layout.
     */
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Text(text = "«إيداع» لما يسلّمك المبلغ نقداً فيدخل محفظته، و«صرف» لما تسلّمه أنت المبلغ فيخرج منها.", color = muted, fontSize = 12.5.sp)
        androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Both direction buttons read the single credit flag, so exactly one of them shows as
            // selected, and weight(1f) gives them equal halves of the row.
            LedgerDirectionButton("إيداع", credit.value, { credit.value = true }, Color(0xFF1C8A5A), Modifier.weight(1f))
            androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
            LedgerDirectionButton("صرف", !credit.value, { credit.value = false }, brand, Modifier.weight(1f))
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        AppTextField(
            value = amount.value,
            onValueChange = { input -> amount.value = input.filter { it.isDigit() || it == '.' }.take(10) },
            label = "المبلغ",
            keyboardType = KeyboardType.Number,
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        AppTextField(
            value = note.value,
            onValueChange = { input -> note.value = input.take(200) },
            label = "البيان (3 أحرف على الأقل)",
        )
        androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
        Text(text = "على حساب", color = muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
        // Scrolls horizontally so a long list of networks stays reachable instead of being
        // clipped.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A null network id stands for the administration account. Selection compares ids, so
            // at most one account button is highlighted.
            LedgerDirectionButton("الإدارة", ledgerNetworkId.value == null, { ledgerNetworkId.value = null }, brand)
            state.platformNetworks.forEach { net ->
                androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
                LedgerDirectionButton(net.name, ledgerNetworkId.value == net.id, { ledgerNetworkId.value = net.id }, brand)
            }
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
        // The amount must parse as a Double and the trimmed note must have at least 3 characters.
        // For example, amount "5" with note "  ab " stays disabled, while "5" with "abc" is
        // enabled.
        val canPostLedger = amount.value.toDoubleOrNull() != null && note.value.trim().length >= 3
        Button(
            onClick = {
                viewModel.adjustPlatformUserBalance(
                    userId = user.id,
                    networkId = ledgerNetworkId.value,
                    direction = if (credit.value) "credit" else "debit",
                    amount = amount.value.toDouble(),
                    note = note.value,
                )
                amount.value = ""
                note.value = ""
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = canPostLedger,
            shape = RoundedCornerShape(14.dp),
        ) {
            // Picks one of four confirmation labels from two inputs: the direction, and whether
            // the target is the administration account (null) or a network.
            Text(
                text = if (credit.value) {
                    if (ledgerNetworkId.value == null) "تأكيد الإيداع (مبلغ تحصّلته)" else "تأكيد الإيداع (مبلغ تسلّمته للشبكة)"
                } else {
                    if (ledgerNetworkId.value == null) "تأكيد الصرف (مبلغ دفعته له)" else "تأكيد الصرف (مبلغ بذمة الشبكة)"
                },
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
            )
        }
    }
}
