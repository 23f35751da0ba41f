/*
 * Renders the amount-and-note step of a transfer. It shows a large digit-only amount field with
 * the amount spelled out in words, quick-pick amount chips, an inline error line, an optional
 * short note and a review button. All editable state lives in MutableState holders owned by the
 * caller, and this composable only reads and writes them; the parsed amountValue, balance and
 * limits arrive as plain values. Validation is recomputed on every recomposition from those
 * values, and the same checks decide both the message shown and whether the review button is
 * enabled. Pressing the button hands the holders to reviewTransfer.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.TransferLimits
import com.velvinor.hotspot.data.model.TransferQuote
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.util.ArabicAmount

import kotlinx.coroutines.CoroutineScope

/**
 * Because it extends AnimatedVisibilityScope, it can only be called inside an AnimatedVisibility
 * or AnimatedContent content block. The chip highlight, the spelled-out words and every check
 * follow amountValue, not the raw text in amount, so they reflect whatever the caller passes in.
 */
@Composable
internal fun AnimatedVisibilityScope.TransferReviewContent(
    balance: Double?,
    amountValue: Long,
    limits: TransferLimits?,
    scope: CoroutineScope,
    viewModel: AuthViewModel,
    amountError: MutableState<String?>,
    amountFocus: FocusRequester,
    amount: MutableState<String>,
    muted: Color,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
    needPin: MutableState<Boolean>,
    accountNo: MutableState<String>,
    quote: MutableState<TransferQuote?>,
    pressKey: MutableState<String?>,
    verifiedFor: MutableState<String?>,
    accountError: MutableState<String?>,
) {
    Column(modifier = Modifier) {
        Spacer(Modifier.height(22.dp))
        BankLabel("المبلغ")
        Spacer(Modifier.height(8.dp))
        Column(
            modifier =
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(bankViolet.copy(alpha = 0.06f))
                    .border(
                        width = 1.5.dp,
                        color =
                            if (amountError.value != null) bankBad
                            else bankViolet.copy(alpha = 0.25f),
                        shape = RoundedCornerShape(20.dp),
                    )
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // الأرقام تُعرض من اليسار إلى اليمين
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // Forcing left-to-right keeps the currency label to the left of the digits and the
                // digits in typed order, even when the rest of the screen is laid out
                // right-to-left.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The top padding pushes the small currency label down toward the baseline of
                    // the 58sp digits beside it.
                    Text(
                        text = "ر.س",
                        fontSize = 15.sp,
                        color = bankSubtle,
                        modifier = Modifier.padding(top = 26.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    // Any non-digit is dropped, so pasting "1,500" stores "1500". Each edit also
                    // clears amountError, so a stale message and the red border go away as soon as
                    // the user types. NumberPassword requests a digits-only keyboard.
                    BasicTextField(
                        value = amount.value,
                        onValueChange = { it: String ->
                            amount.value = it.filter(Char::isDigit)
                            amountError.value = null
                        },
                        textStyle =
                            TextStyle(
                                fontSize = 58.sp,
                                fontWeight = FontWeight.Black,
                                color = bankInk,
                                textAlign = TextAlign.Center,
                                fontFeatureSettings = "tnum",
                                lineHeight = 68.sp,
                            ),
                        cursorBrush = SolidColor(bankViolet),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.focusRequester(amountFocus),
                    )
                }
            }
            // المبلغ مكتوباً بالحروف
            val words: String =
                if (amountValue > 0) ArabicAmount.riyals(amountValue)
                else ""
            // When amountValue is zero the target becomes an empty string, so the old words fade
            // out instead of vanishing. Each change cross-fades, with 220 ms in and 120 ms out.
            AnimatedContent(
                targetState = words,
                transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(120)) },
                label = "words",
            ) { text ->
                Text(
                    text = text,
                    fontSize = 13.sp,
                    color = bankViolet,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is highlighted by comparing its value with amountValue, so an amount of 2000
            // typed by hand also highlights the 2000 chip.
            listOf(500L, 1000L, 2000L, 5000L, 10000L).forEach { preset ->
                val selected = amountValue == preset
                Text(
                    text = riyal(preset),
                    color = if (selected) Color.White else bankViolet,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier =
                        Modifier.clip(RoundedCornerShape(50))
                            .background(
                                if (selected) bankViolet
                                else bankViolet.copy(alpha = 0.1f)
                            )
                            .clickable {
                                // The chip writes the digit string into amount just as typing
                                // would, for example "5000" for the 5000 chip. It clears
                                // amountError the same way the field does.
                                amount.value = preset.toString()
                                amountError.value = null
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
        // With an unknown balance this stays false, so nothing is blocked until the balance is
        // known. For example, a balance of 750.5 with an amount of 751 counts as over.
        val overBalance = balance != null && amountValue > balance
        // A zero amount is never reported as below the minimum. With minAmount 100, an amount of
        // 50 is flagged, while 0 only leaves the button disabled.
        val belowMin =
            (limits != null && amountValue >= 1L && amountValue < limits.minAmount)
        // An explicit amountError takes precedence over the computed checks, and over-balance
        // takes precedence over below-minimum, so at most one message shows at a time. The !!
        // cannot fail because belowMin is only true when limits is non-null.
        val err: String? =
            when {
                amountError.value != null -> amountError.value
                overBalance -> "المبلغ أكبر من الرصيد المتاح."
                belowMin ->
                    "الحد الأدنى للتحويل " + riyal(limits!!.minAmount.toLong()) + " ريال."

                else -> null
            }
        // The message animates in and out rather than making the fields below jump. The border
        // above turns red only for amountError, not for the computed checks.
        AnimatedVisibility(visible = err != null) {
            Text(
                text = err.orEmpty(),
                color = bankBad,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier =
                    Modifier.padding(
                        top = 8.dp,
                        start = 10.dp,
                        end = 10.dp,
                    ),
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(16.dp))
        BankLabel("البيان (اختياري)")
        Spacer(Modifier.height(8.dp))
        // The placeholder and the field are stacked in the same Box. The hint therefore sits under
        // the field and is composed only while note is empty.
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f))
                    .border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f),
                        shape = RoundedCornerShape(16.dp),
                    )
                    .padding(horizontal = 14.dp, vertical = 14.dp),
        ) {
            if (note.value.isEmpty())
                Text(
                    text = "مثال: قيمة كروت",
                    fontSize = 15.sp,
                    color = muted,
                )
            // take(60) keeps at most the first 60 characters, so a longer paste is cut short
            // rather than rejected.
            BasicTextField(
                value = note.value,
                onValueChange = { it: String -> note.value = it.take(60) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle =
                    TextStyle(
                        fontSize = 15.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                    ),
                cursorBrush = SolidColor(bankViolet),
            )
        }
        Spacer(Modifier.height(20.dp))
        val isBusy = busy.value
        // Only a zero, over-balance or below-minimum amount disables the button; a stored
        // amountError does not. The busy flag is passed to the button separately from enabled.
        val enabled = (amountValue > 0L && !overBalance && !belowMin)
        // reviewTransfer receives the state holders themselves rather than their values. Anything
        // it writes into busy, the error holders, quote or needPin therefore shows up here on the
        // next recomposition.
        PremiumActionButton("مراجعة التحويل", isBusy, enabled) {
            reviewTransfer(
                limits,
                scope,
                needPin,
                busy,
                amountError,
                viewModel,
                amountValue,
                accountNo,
                note,
                quote,
                pressKey,
                verifiedFor,
                accountError,
            )
        }
    }
}
