/*
 * Draws the body of a money-transfer sheet as a staged flow: first the recipient account is
 * entered and verified, then an amount and an optional note are entered alongside a fee summary,
 * and confirming hands off to a PIN step. The class keeps no state of its own. Every editable
 * value lives in a MutableState holder supplied by the caller, so edits made here are written
 * straight into the caller's state. Account checks run through startVerify, and fee quotes through
 * viewModel.quote, both on the supplied CoroutineScope. Their results return through the same
 * holders (verifiedFor, accountError, quote), which drive what the next recomposition shows. The
 * amount section appears only once verified is true, and confirming sets needPin only after a
 * fresh quote passes the balance check.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.StickyNote2
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.TransferLimits
import com.velvinor.hotspot.data.model.TransferQuote
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Values such as step, verified, balance and amountValue are plain snapshots taken when the
 * instance is built, so they change on screen only when the caller builds a new instance. The
 * MutableState fields are instead read and written in place, and those writes trigger
 * recomposition.
 */
class TransferScreenSheetContent(
    private val limits: TransferLimits?,
    private val step: Int,
    private val shake: Animatable<Float, AnimationVector1D>,
    private val verified: Boolean,
    private val accountError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val viewModel: AuthViewModel,
    private val accountFocus: FocusRequester,
    private val accountNo: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val verifiedFor: MutableState<String?>,
    private val context: Context,
    private val balance: Double?,
    private val amountValue: Long,
    private val amountError: MutableState<String?>,
    private val amountFocus: FocusRequester,
    private val amount: MutableState<String>,
    private val muted: Color,
    private val note: MutableState<String>,
    private val needPin: MutableState<Boolean>,
    private val quote: MutableState<TransferQuote?>,
    private val pressKey: MutableState<String?>
) {
    @Composable
    fun ColumnScope.Content() {
        if (limits != null && !limits.enabled) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(bankBad.copy(alpha = 0.08f))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Rounded.Lock, null, tint = bankBad)
                Spacer(Modifier.width(10.dp))
                Text(
                    "التحويل من حسابك غير متاح حالياً.",
                    color = bankBad,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Returning here skips every input and button, so no verification or transfer can be
            // started while transfers are disabled.
            return
        }

        // Step dots
        BankSteps(listOf("المستفيد", "المبلغ", "التأكيد"), step)
        Spacer(Modifier.height(20.dp))

        // ── Account number input ──
        BankLabel("رقم حساب المستفيد")
        Spacer(Modifier.height(8.dp))
        // The horizontal offset follows shake.value, so the shake animation passed to startVerify
        // can jiggle this row. The border colour is chosen in priority order: an account error
        // shows red even if verified is still true, a verified account shows green, and otherwise
        // the border is a faint violet.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { translationX = shake.value }
                .clip(RoundedCornerShape(18.dp))
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f))
                .border(
                    1.5.dp,
                    if (accountError.value != null) bankBad
                    else if (verified) bankOk
                    else bankViolet.copy(alpha = 0.35f),
                    RoundedCornerShape(18.dp)
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircleIcon(Icons.Rounded.AccountBalance, bankViolet, 40.dp)
            Spacer(Modifier.width(12.dp))
            // Account numbers are always entered left-to-right
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // Any edit clears the account error and the busy flag. verifiedFor is cleared only
                // when the new text differs from the number it holds. For example, after "AB1234"
                // is verified, typing "AB123" drops verification, and typing back "AB1234"
                // afterwards does not restore it, because verifiedFor is already null. The
                // keyboard Done action sends the trimmed text to startVerify, exactly as the
                // button does.
                AccountNumberField(
                    value = accountNo.value,
                    onValueChange = {
                        accountNo.value = it
                        accountError.value = null
                        busy.value = false
                        if (verifiedFor.value != null && verifiedFor.value != it) verifiedFor.value = null
                    },
                    placeholder = "AA0000",
                    focusRequester = accountFocus,
                    onDone = { startVerify(scope, viewModel, accountNo.value.trim(), number = true, busy, accountError, verifiedFor, shake) }
                )
            }
            Spacer(Modifier.width(10.dp))
            // Swaps between a check mark once verified and a paste icon before that, animating
            // between the two.
            AnimatedContent(targetState = verified, label = "acc-state") { ok ->
                if (ok) {
                    Icon(Icons.Rounded.CheckCircle, null, tint = bankOk, modifier = Modifier.padding(end = 8.dp))
                } else {
                    Icon(
                        Icons.Rounded.ContentPaste,
                        null,
                        tint = bankViolet,
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable {
                                // Replaces the account number and clears the error only when
                                // pasteFromClipboard returns non-null. It does not touch busy or
                                // verifiedFor, unlike the typing path above.
                                pasteFromClipboard(context)?.let {
                                    accountNo.value = it
                                    accountError.value = null
                                }
                            }
                    )
                }
            }
        }
        // Error message
        AnimatedVisibility(visible = accountError.value != null) {
            // The empty-string fallback lets the text keep rendering while it animates out after
            // the error has been set back to null.
            Text(
                accountError.value ?: "",
                color = bankBad,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 22.dp)
            )
        }
        // ── Verify button (hide after success) ──
        AnimatedVisibility(
            visible = !verified,
            exit = fadeOut() + shrinkVertically()
        ) {
            // Enabled only when the trimmed number is exactly 6 characters and no check is
            // running. For example, " AB1234 " trims to 6 characters and enables the button, and
            // the trimmed value is what gets verified. While busy, the label changes and both
            // gradient colours drop to 0.6 alpha.
            GradientButton(
                if (busy.value) "جارٍ التحقق…" else "تحقّق من الحساب",
                colors = listOf(bankViolet.copy(alpha = if (busy.value) 0.6f else 1f), bankVioletDeep.copy(alpha = if (busy.value) 0.6f else 1f)),
                enabled = accountNo.value.trim().length == 6 && !busy.value,
                loading = busy.value,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            ) { startVerify(scope, viewModel, accountNo.value.trim(), number = true, busy, accountError, verifiedFor, shake) }
        }

        // ── Verified → show amount + summary ──
        val enterTween = fadeIn(tween(400)) + expandVertically(animationSpec = tween(450, easing = bankEase))
        // The amount section fades in over 400 ms while it expands and slides up from a third of
        // its height over 450 ms. It hides again whenever verified turns false.
        AnimatedVisibility(
            visible = verified,
            enter = enterTween + slideInVertically(animationSpec = tween(450, easing = bankEase), initialOffsetY = { it / 3 })
        ) {
            Column {
                // Amount input
                BankLabel("المبلغ")
                // Computed once per recomposition and used both for the border colour and for
                // whether the error line is drawn.
                val drawnError = amountError.value != null
                // The border is red while there is an amount error, solid green for any positive
                // amount, and faded green for zero. Colour changes animate over 200 ms.
                val amtBorder by animateColorAsState(
                    when { drawnError -> bankBad; amountValue > 0L -> bankOk; else -> bankOk.copy(alpha = 0.45f) },
                    animationSpec = tween(200), label = "amtBorder"
                )
                Row(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .fillMaxWidth()
                        .border(1.5.dp, amtBorder, RoundedCornerShape(18.dp))
                        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f), RoundedCornerShape(18.dp))
                        .padding(horizontal = 16.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("SY", color = ColorPremiumGlowing, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp,
                        modifier = Modifier.background(ColorPremiumGlowing.copy(alpha = 0.08f), RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 3.dp))
                    Spacer(Modifier.width(10.dp))
                    // The field shows bankFormatAmount of the stored text, but it stores only what
                    // filterAmount returns, so display formatting never ends up in amount.value.
                    // The summary and the confirm button use the caller-supplied amountValue, not
                    // this text.
                    androidx.compose.foundation.text.BasicTextField(
                        value = bankFormatAmount(amount.value),
                        onValueChange = {
                            amount.value = filterAmount(it)
                            amountError.value = null
                        },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        textStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface),
                        modifier = Modifier.weight(1f).focusRequester(amountFocus),
                        decorationBox = { inner ->
                            if (amount.value.isEmpty()) Text("0", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f))
                            inner()
                        }
                    )
                    Text("ل.س", color = ColorPremiumGlowing, fontWeight = FontWeight.Bold)
                }
                // balance may be null, and it is passed unchanged to bankFormatLira.
                Text("الرصيد المتاح ${bankFormatLira(balance)} ل.س", color = muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 22.dp))
                if (drawnError) {
                    Text(amountError.value ?: "", color = bankBad, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 22.dp))
                }

                // Note (optional)
                BankLabel("ملاحظة (اختياري)")
                Row(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f), RoundedCornerShape(18.dp))
                        .border(1.dp, bankViolet.copy(alpha = 0.3f), RoundedCornerShape(18.dp))
                        .padding(horizontal = 14.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircleIcon(Icons.Rounded.StickyNote2, bankGold, 36.dp)
                    Spacer(Modifier.width(10.dp))
                    // An edit that would make the note longer than 60 characters is dropped whole.
                    // A paste that overflows is therefore ignored rather than cut down. The Done
                    // action presses "OK" if the PIN step is already open. Otherwise it
                    // re-requests a quote, and a failed request stores null, which brings back the
                    // pending-fees row and disables confirm.
                    TextField(
                        value = note.value,
                        onValueChange = { if (it.length <= 60) note.value = it },
                        placeholder = { Text("مثلاً: تسديد دين", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { scope.launch { if (needPin.value) { pressKey.value = "OK" } else { quote.value = viewModel.quote(accountNo.value, amountValue, note.value).getOrNull() } } }),
                        colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent, cursorColor = bankViolet),
                        modifier = Modifier.weight(1f)
                    )
                    // Shows the live character count against the same limit of 60 that the edit
                    // handler enforces.
                    Text("${note.value.length}/60", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f), fontSize = 11.sp)
                }

                // Inline summary
                Card(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    border = BorderStroke(2.dp, bankViolet),
                    elevation = CardDefaults.cardElevation(0.dp)
                ) {
                    Column(modifier = Modifier.padding(24.dp)) {
                        SummaryRow("رصيدك الحالي", bankFormatLira(balance) + " ل.س")
                        SummaryRow("المبلغ", bankFormatLira(amountValue.toDouble()) + " ل.س")
                        SummaryRow("رقم المستفيد", accountNo.value)
                        // The commission and total rows need a quote. Until one exists, a single
                        // row saying fees are being calculated takes their place.
                        if (quote.value != null) {
                            SummaryRow("العمولة", "${bankFormatLira(quote.value!!.commission)} ل.س")
                            SummaryRow("الإجمالي", "${bankFormatLira(quote.value!!.total)} ل.س")
                        } else {
                            SummaryRow("", "جارٍ احتساب الرسوم…")
                        }
                        // A note made only of spaces is not shown in the summary.
                        if (note.value.isNotBlank()) SummaryRow("ملاحظة", note.value)
                    }
                }
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The edit button only moves focus back to the amount field. It clears neither
                    // the quote nor the PIN step.
                    GradientButton("تعديل", modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                        colors = listOf(bankViolet.copy(alpha = 0.6f), bankVioletDeep.copy(alpha = 0.6f)),
                        onClick = { amountFocus.requestFocus() })
                    // Enabled only when the amount is positive and a quote is present, so a failed
                    // quote blocks sending until a later request succeeds.
                    GradientButton("تأكيد وإرسال", modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                        enabled = amountValue > 0L && quote.value != null,
                        onClick = {
                            scope.launch {
                                // Once the PIN step is open, pressing confirm again forwards "OK"
                                // through pressKey instead of requesting another quote.
                                if (needPin.value) {
                                    pressKey.value = "OK"
                                } else {
                                    val cachedQuote = quote.value
                                    // Checks first against the cached quote's balance, so an
                                    // over-balance amount is rejected without a new request. For
                                    // example, an amount of 50000 against a cached balance of
                                    // 30000 sets the error and stops here.
                                    if (cachedQuote != null && amountValue > cachedQuote.balance) { amountError.value = "المبلغ أكبر من رصيدك (${bankFormatLira(cachedQuote.balance)} ل.س)"; return@launch }
                                    // A fresh quote replaces the cached one before the final
                                    // check, so the commission and total shown are the ones the
                                    // PIN step follows.
                                    val freshQuote = viewModel.quote(accountNo.value, amountValue, note.value).getOrNull()
                                    quote.value = freshQuote
                                    // The balance is checked again against the fresh quote. If the
                                    // request failed, freshQuote is null and the flow stops before
                                    // the PIN step.
                                    if (freshQuote == null) return@launch
                                    // The same balance rule is applied to the fresh balance, which
                                    // may differ from the cached one.
                                    if (amountValue > freshQuote.balance) { amountError.value = "المبلغ أكبر من رصيدك (${bankFormatLira(freshQuote.balance)} ل.س)"; return@launch }
                                    // Reached only when the fresh quote exists and the amount does
                                    // not exceed its balance. From then on, confirm and the note's
                                    // Done action take the pressKey branch.
                                    needPin.value = true
                                }
                            }
                        })
                }
            }
        }
    }
}
