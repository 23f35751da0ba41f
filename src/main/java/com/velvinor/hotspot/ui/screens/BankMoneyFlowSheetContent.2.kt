package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.util.ArabicAmount
import kotlinx.coroutines.CoroutineScope

/**
 * Review step of a bank money flow, drawn into the caller's column. The caller owns the reviewing,
 * error, busy and done states; this class only reads or sets them.
 */
internal class BankMoneyFlowReview(
    private val reviewTitle: String,
    private val partyLabel: String,
    private val party: BankParty,
    private val reviewRows: (BankEntry) -> List<Pair<String, String>>,
    private val entry: BankEntry,
    private val withMethod: Boolean,
    private val chosen: BankMethod?,
    private val confirmLabel: String,
    private val context: Context,
    private val scope: CoroutineScope,
    private val submit: suspend (BankEntry) -> BankDoc,
    private val shake: Animatable<Float, AnimationVector1D>,
    private val value: Long,
    private val reviewing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val done: MutableState<BankDoc?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp),
        ) {
            Text(
                reviewTitle,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))

            // The amount, on the brand gradient.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(bankBrush)
                    .padding(horizontal = 16.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("المبلغ", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                Text(
                    sar(entry.amount),
                    color = Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Black,
                )
                // The words come from value, not from entry.amount, so the caller must keep the
                // two in step or the figure and the words will disagree.
                Text(
                    ArabicAmount.riyals(value),
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(14.dp))
            BankRow(partyLabel, party.name, true)
            // Optional party fields add no row when null, rather than an empty one.
            party.accountNo?.let { BankRow("رقم الحساب", it) }
            party.caption?.let { BankRow("التفاصيل", it) }
            DashedRule()
            // reviewRows runs again on every recomposition, so it should stay cheap and free of
            // side effects.
            reviewRows(entry).forEach { (l, v) -> BankRow(l, v) }
            // Method and reference rows appear only when withMethod is true. A null chosen still
            // shows the row, with a dash.
            if (withMethod) {
                BankRow("طريقة الدفع", chosen?.title ?: "—")
                entry.reference?.let { BankRow("المرجع", it) }
            }
            entry.note?.let { BankRow("البيان", it) }
            Spacer(Modifier.height(16.dp))

            // The handler is rebuilt only when one of these keys changes. The MutableState holders
            // are not keys, so it keeps the holders it was first built with.
            val onConfirm =
                remember(
                    context,
                    reviewTitle,
                    entry,
                    party,
                    scope,
                    submit,
                    shake,
                ) {
                    BankMoneyFlowConfirm(context, reviewTitle, entry, party, reviewing, error, scope, busy, submit, done, shake)
                }
            PremiumActionButton(confirmLabel, false, onClick = onConfirm)
            Spacer(Modifier.height(8.dp))
            // Going back to edit only clears reviewing. The error and busy values are left as they
            // are.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { reviewing.value = false }
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.Edit,
                    contentDescription = null,
                    tint = bankViolet,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text("تعديل", color = bankViolet, fontWeight = FontWeight.Bold)
            }
        }
    }
}
