/*
 * Renders the two stages of a bank money-flow sheet: an entry form for amount, payment method,
 * reference and note, and a review that restates the prepared entry before confirming. Both
 * classes receive plain values and the caller's MutableState holders through their constructors.
 * Their composable invoke functions read and write those holders directly instead of returning
 * results. The entry stage writes text into the holders and sets the reviewing flag once a
 * positive amount passes. The review stage either clears that flag or hands the same reviewing,
 * error, busy and done holders to BankMoneyFlowConfirm. Values such as value, over and chosen
 * arrive as constructor values rather than being derived here from the text holders.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.util.ArabicAmount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds one snapshot of the entry form: plain values such as step, value, over, max and chosen are
 * read as given, while the MutableState fields are the caller's holders that this class writes
 * into.
 */
internal class BankMoneyFlowSheetContent(
    private val step: Int,
    private val explain: String,
    private val shake: Animatable<Float, AnimationVector1D>,
    private val over: Boolean,
    private val maxText: String?,
    private val max: Double?,
    private val withMethod: Boolean,
    private val chosen: BankMethod?,
    private val withNote: Boolean,
    private val value: Long,
    private val errorState: MutableState<String?>,
    private val amountFocus: FocusRequester,
    private val amountState: MutableState<String>,
    private val methods: List<BankMethod>,
    private val methodState: MutableState<String>,
    private val referenceState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val reviewingState: MutableState<Boolean>
) {

    /**
     * Takes the sheet's ColumnScope explicitly so the error hint and the reference field can use
     * ColumnScope.AnimatedVisibility, which animates their height as they appear and disappear.
     */
    @Composable
    fun invoke(bankSheet: ColumnScope) {
        // Three step labels; step is capped at 2, so a step of 3 or more still marks the last
        // label, for example step 5 shows the same as step 2.
        BankSteps(
            listOf("المبلغ", "المراجعة", "التأكيد"),
            step.coerceAtMost(2)
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = explain,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(16.dp))
        BankLabel("المبلغ")
        Spacer(Modifier.height(8.dp))
        // The box is shifted sideways by the shake animation's current value, and its border turns
        // BankBad whenever an error message is set or the amount is over the limit.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { translationX = shake.value }
                .clip(RoundedCornerShape(20.dp))
                .background(BankViolet.copy(alpha = 0.06f))
                .border(
                    1.5.dp,
                    if (errorState.value == null && !over) BankViolet.copy(alpha = 0.25f) else BankBad,
                    RoundedCornerShape(20.dp)
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The amount itself is always entered left-to-right.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                BankMoneyAmountRow(amountState, errorState, amountFocus)
            }
            // A zero or negative value yields an empty string, so ArabicAmount.riyals is only
            // called for positive amounts; a new text fades in over 220 ms while the old one fades
            // out over 120 ms.
            val amountText = if (value > 0L) ArabicAmount.riyals(value) else ""
            AnimatedContent(
                targetState = amountText,
                transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(120)) },
                label = "words"
            ) { words ->
                AmountWords(words)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Quick amounts: the whole allowed maximum first, then the fixed amounts below it.
            val chips = buildList {
                if (max != null) {
                    // The all chip needs a maximum of at least 1; toLong drops any fraction, so a
                    // max of 2500.75 gives a chip for 2500 while a max of 0.5 gives none.
                    max.takeIf { it >= 1.0 }?.let {
                        val all = it.toLong()
                        add(all to ("الكل " + riyal(all)))
                    }
                }
                // Fixed amounts must be strictly below the truncated maximum: with max 2500.0 the
                // row is all 2500, then 500, 1000 and 2000, and with no max all five fixed amounts
                // appear without an all chip.
                for (quickAmount in listOf(500L, 1000L, 2000L, 5000L, 10000L).filter { max == null || it < max.toLong() }) {
                    add(quickAmount to riyal(quickAmount))
                }
            }
            for ((amount, label) in chips) {
                // A chip is highlighted only when the current value equals its amount exactly;
                // with max 1000 the fixed 1000 is filtered out, so only the all chip can match.
                val selected = value == amount
                Text(
                    text = label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) BankViolet else BankViolet.copy(alpha = 0.1f))
                        .clickable {
                            // A chip writes only the text holder and clears any error; value is a
                            // constructor value, so the highlight follows once a new value is
                            // passed in.
                            amountState.value = amount.toString()
                            errorState.value = null
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = if (selected) Color.White else BankViolet,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // A set error message wins; otherwise an over-limit amount shows maxText, or, when maxText
        // is null, a built message with the formatted max, which then requires max to be non-null;
        // an amount within the limit with no error shows no hint.
        val errorText = errorState.value
            ?: if (!over) null else maxText
                ?: ("المبلغ أكبر من المسموح (" + sar(max!!) + ").")
        bankSheet.AnimatedVisibility(visible = errorText != null) {
            BankMoneyHintText(errorText)
        }
        if (withMethod) {
            Spacer(Modifier.height(18.dp))
            BankLabel("طريقة الدفع")
            Spacer(Modifier.height(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Methods are laid out two per row, so five methods make rows of two, two and one.
                for (rowMethods in methods.chunked(2)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        for (method in rowMethods) {
                            MethodCard(
                                method.title,
                                method.hint,
                                methodState.value == method.key,
                                Modifier.weight(1f)
                            ) {
                                // Selection is by key, so the card whose key equals methodState is
                                // the one drawn as selected.
                                methodState.value = method.key
                            }
                        }
                        // Keeps a lone last card at half width.
                        if (rowMethods.size == 1) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
            // The reference field shows only while the chosen method needs a reference; hiding it
            // does not clear referenceState.
            bankSheet.AnimatedVisibility(visible = chosen != null && chosen.needsReference) {
                BankMoneyReferenceField(referenceState)
            }
        }
        if (withNote) {
            Spacer(Modifier.height(16.dp))
            BankLabel("البيان (اختياري)")
            Spacer(Modifier.height(8.dp))
            // Note input is cut to its first 120 characters on every change, so pasting 150
            // characters keeps only 120.
            FlowField(
                value = noteState.value,
                placeholder = "مثال: دفعة من الحساب",
                onValue = { noteState.value = it.take(120) }
            )
        }
        Spacer(Modifier.height(22.dp))
        // Reviewing needs a positive amount within the limit and no request in progress; an empty
        // amount shows the field's rule and shakes the field instead.
        val enabled = !over && !busyState.value
        // rememberCoroutineScope ties the shake launch to this composition, so the animation is
        // cancelled if the sheet leaves composition.
        val scope = rememberCoroutineScope()
        PremiumActionButton(
            "مراجعة العملية",
            busyState.value,
            enabled
        ) {
            // The over-limit case is already blocked by enabled, but a zero value can still reach
            // this click, so it is checked here and the review is not opened.
            if (value <= 0L) {
                errorState.value = "أدخل المبلغ."
                scope.launch { shake.shake() }
                return@PremiumActionButton
            }
            // Clearing the error before setting reviewingState means no stale message remains on
            // the form if the review is left again.
            errorState.value = null
            reviewingState.value = true
        }
    }
}

/**
 * Holds one snapshot of a prepared entry and its party for the review stage, plus the scope, the
 * submit function and the same state holders the entry stage uses.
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
    /**
     * Declared as a ColumnScope extension operator, so a caller inside a column invokes the
     * instance directly, for example review() within the sheet's column.
     */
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
                // The large figure formats entry.amount with sar, while the words line below is
                // built from value.
                Text(
                    sar(entry.amount),
                    color = Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    ArabicAmount.riyals(value),
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(14.dp))
            // The party row comes first; account number and details rows appear only when the
            // party has them.
            BankRow(partyLabel, party.name, true)
            party.accountNo?.let { BankRow("رقم الحساب", it) }
            party.caption?.let { BankRow("التفاصيل", it) }
            DashedRule()
            // Caller-supplied label and value pairs for this entry come after the dashed rule and
            // before the method rows.
            reviewRows(entry).forEach { (l, v) -> BankRow(l, v) }
            if (withMethod) {
                // With methods enabled the method row always appears, showing a dash when none is
                // chosen; the reference row appears only when the entry carries one.
                BankRow("طريقة الدفع", chosen?.title ?: "—")
                entry.reference?.let { BankRow("المرجع", it) }
            }
            entry.note?.let { BankRow("البيان", it) }
            Spacer(Modifier.height(16.dp))

            // The confirm handler is rebuilt only when one of these keys changes; the reviewing,
            // error, busy and done holders are not keys, so the handler keeps the holders it was
            // built with until a key changes.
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
            // The button gets false where the entry step passes busyState.value.
            PremiumActionButton(confirmLabel, false, onClick = onConfirm)
            Spacer(Modifier.height(8.dp))
            // Edit clears the reviewing flag that the entry step's button sets; nothing else is
            // reset here.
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
