/*
 * Runs a money transfer as a full-screen dialog in three steps (amount sheet, review, done screen)
 * and supplies the small widgets those steps draw. BankMoneyFlow owns the form state and passes
 * the MutableState holders down, so the step composables write straight back into it. Each
 * recomposition picks the step from that state: a non-null done document shows the done screen, a
 * true reviewing flag shows the review, and anything else shows the amount sheet. Confirming goes
 * through BankMoneyFlowConfirm, which marks the flow busy and launches confirmBankEntry on the
 * flow's coroutine scope; done, error and busy are handed to it to report through.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.owner.oMoney
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A riyal amount for display: [oMoney]'s figure, then "ريال". */
internal fun sar(v: Double): String = oMoney(v.toString()) + " ريال"

/** The date and time rows of a document issued now (Aden time). */
internal fun nowRows(): List<Pair<String, String>> {
    // The clock is read once, so the date row and the time row come from the same instant and
    // cannot fall on either side of midnight.
    val now = ZonedDateTime.now(aden)
    return listOf(
        "التاريخ" to now.format(DateTimeFormatter.ofPattern("yyyy/MM/dd", Locale.ROOT)),
        "الوقت" to now.format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)),
    )
}

/**
 * A money transfer in three steps: amount (capped at [cap], paid by one of [methods] when given; [MoneyFlowSheet]), review
 * ([buildPreviewRows]; [BankMoneyFlowReview]) and confirm ([onConfirm], whose document the done
 * screen offers). [onClose] leaves without a transfer; [onDone] closes after one.
 */
@Composable
internal fun BankMoneyFlow(
    viewModel: AuthViewModel,
    title: String,
    toLabel: String,
    account: BankParty,
    balance: Pair<String, String>,
    hint: String,
    showCashNote: Boolean = true,
    cap: Double?,
    capHint: String?,
    stepReview: String,
    cta: String,
    buildPreviewRows: (BankEntry) -> List<Pair<String, String>>,
    successTitle: String,
    successHint: String,
    onClose: () -> Unit,
    onConfirm: suspend (BankEntry) -> BankDoc,
    onDone: () -> Unit,
    methods: List<BankMethod> = emptyList(),
) {
    // Every field below is remembered for the dialog's lifetime, so typed values survive moving
    // between the amount and review steps.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val amount = remember { mutableStateOf("") }
    // Starts on the first method's key, or an empty key when the flow takes no methods.
    val method = remember { mutableStateOf(methods.firstOrNull()?.key ?: "") }
    val reference = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val reviewing = remember { mutableStateOf(false) }
    // When this holds a document, the done screen shows; it is cleared again by either of that
    // screen's buttons.
    val done = remember { mutableStateOf<BankDoc?>(null) }
    // When this holds a document, the document dialog shows; it is set only by the done screen's
    // print action.
    val showDoc = remember { mutableStateOf<BankDoc?>(null) }
    val shake = rememberShake()
    val amountFocus = remember { FocusRequester() }
    // The amount text is parsed as a whole number; blank, decimal or non-numeric text, or text too
    // long for a Long, counts as 0.
    val value = amount.value.toLongOrNull() ?: 0L
    // Is never true without a cap; with a cap of 5000.0, an amount of "6000" gives over = true and
    // "5000" gives false.
    val over = cap != null && value > cap
    // Is null when there are no methods or when the stored key matches none of them.
    val chosen = methods.firstOrNull { it.key == method.value }
    // The reference is kept only if the chosen method needs one and the trimmed text is not empty;
    // otherwise it is null, so text typed under another method is not sent.
    val ref = reference.value.trim().takeIf { chosen?.needsReference == true && it.isNotEmpty() }
    // Is rebuilt on every recomposition from the current fields, so the review and the confirm
    // always see what is typed now; the note goes in only when showCashNote is on and it is not
    // blank.
    val entry = BankEntry(value.toDouble(), method.value, ref, note.value.trim().takeIf { showCashNote && it.isNotEmpty() })

    // Nothing closes the flow while a transfer is on its way.
    val close = { if (!busy.value) { if (done.value != null) onDone() else onClose() } }

    // With the platform width turned off, the dialog can fill the screen; back presses and outside
    // taps go through close, so they do nothing while busy.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            val doc = done.value
            // Done is checked before reviewing, so once a document is stored, the done screen
            // shows whatever the reviewing flag says.
            when {
                doc != null -> BankMoneyFlowDone(successTitle, doc, successHint, onDone, showDoc, done)
                reviewing.value -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding()) {
                    Spacer(Modifier.height(20.dp))
                    // A new review object is built on each recomposition with the current entry
                    // and the shared holders, then invoked; its arguments are positional, so their
                    // order must match its constructor.
                    with(
                        BankMoneyFlowReview(
                            stepReview, toLabel, account, buildPreviewRows, entry, methods.isNotEmpty(), chosen, cta,
                            context, scope, onConfirm, shake, value, reviewing, error, busy, done,
                        ),
                    ) { invoke() }
                    // The review step shows the error below its content; the amount sheet gets the
                    // error holder and draws it itself.
                    error.value?.let {
                        Text(it, Modifier.fillMaxWidth().padding(horizontal = 20.dp), color = bankBad, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
                else -> MoneyFlowSheet(
                    title, account, toLabel, balance, 0, hint, shake, over,
                    capHint ?: ("المبلغ أكبر من المسموح (" + sar(cap ?: 0.0) + ")."), cap, methods.isNotEmpty(), chosen, showCashNote, value,
                    error, amountFocus, amount, methods, method, reference, note, busy, reviewing, onClose = close,
                )
            }
        }
    }
    // Sits outside the flow's Dialog so it can show after the done screen has cleared done;
    // closing it also calls onDone, which ends the flow after printing.
    showDoc.value?.let { BankDocDialog(it, { showDoc.value = null; onDone() }, print = true) }
}

/** The money flow's header: who the money goes to, and where they stand now. */
@Composable
internal fun ColumnScope.MoneyFlowHeaderContent(party: BankParty, partyLabel: String, standing: Pair<String, String>) {
    // Labels use white with lowered alpha, so this header is meant for a dark or colored backdrop.
    Spacer(Modifier.height(12.dp))
    Text(partyLabel, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
    Text(party.name, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
    // The caption line appears only when the party has one.
    party.caption?.let { Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp) }
    Spacer(Modifier.height(8.dp))
    // The standing pair is shown as "label: value"; for example ("الرصيد", "1,000 ريال") shows
    // "الرصيد: 1,000 ريال".
    Text("${standing.first}: ${standing.second}", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** The amount step's body in the sheet, as [BankMoneyFlowSheetContent] draws it. */
@Composable
internal fun ColumnScope.MoneyFlowSheetContent(
    step: Int, explain: String, shake: Animatable<Float, AnimationVector1D>, over: Boolean, maxText: String?,
    max: Double?, withMethod: Boolean, chosen: BankMethod?, withNote: Boolean, value: Long,
    errorState: MutableState<String?>, amountFocus: FocusRequester, amountState: MutableState<String>,
    methods: List<BankMethod>, methodState: MutableState<String>, referenceState: MutableState<String>,
    noteState: MutableState<String>, busyState: MutableState<Boolean>, reviewingState: MutableState<Boolean>,
) {
    // Hands its arguments, in order, to a BankMoneyFlowSheetContent object and invokes it with
    // this ColumnScope as the receiver.
    BankMoneyFlowSheetContent(
        step, explain, shake, over, maxText, max, withMethod, chosen, withNote, value, errorState, amountFocus,
        amountState, methods, methodState, referenceState, noteState, busyState, reviewingState,
    ).invoke(this)
}

/** The amount in words under the figure. */
@Composable
internal fun AmountWords(words: String) {
    Text(words, color = BankViolet, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
}

/** A payment method to choose: its title and hint, outlined when chosen. */
@Composable
internal fun MethodCard(title: String, hint: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so any size or weight it sets applies before the clip,
    // tint and border.
    Column(
        modifier.clip(RoundedCornerShape(16.dp))
            .background(if (selected) BankViolet.copy(alpha = 0.1f) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f))
            .border(1.5.dp, if (selected) BankViolet else Color.Transparent, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        // Unspecified leaves the unselected title in the color that the surrounding text style
        // supplies.
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = if (selected) BankViolet else Color.Unspecified)
        Text(hint, fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    }
}

/** A one-line text field of the money flow; [ltr] for references and numbers. */
@Composable
internal fun FlowField(value: String, placeholder: String, ltr: Boolean = false, onValue: (String) -> Unit) {
    // The placeholder and the field are stacked in one Box; the placeholder is drawn only while
    // the value is empty.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f))
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f), RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 14.dp),
    ) {
        if (value.isEmpty()) Text(placeholder, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
        // Only the text field changes to left-to-right; the placeholder above keeps the
        // surrounding direction.
        CompositionLocalProvider(LocalLayoutDirection provides if (ltr) LayoutDirection.Ltr else LocalLayoutDirection.current) {
            BasicTextField(
                value, onValue, Modifier.fillMaxWidth(), singleLine = true,
                textStyle = TextStyle(fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface),
                cursorBrush = SolidColor(bankViolet),
            )
        }
    }
}

/** Confirms the reviewed entry once: busy while [submit] runs; the outcome lands in [done] or [error]. */
internal class BankMoneyFlowConfirm(
    private val context: Context,
    private val reviewTitle: String,
    private val entry: BankEntry,
    private val party: BankParty,
    private val reviewing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val submit: suspend (BankEntry) -> BankDoc,
    private val done: MutableState<BankDoc?>,
    private val shake: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    /**
     * Acts as the review step's confirm action.
     */
    override fun invoke() {
        // Returns at once when a submit is already running, so repeated taps send the entry only
        // once.
        if (busy.value) return
        // Busy is set before the coroutine starts, so a second tap in the same frame already sees
        // it.
        busy.value = true
        // Any earlier error is cleared, so a stale message does not stay up during the retry.
        error.value = null
        // The scope comes from BankMoneyFlow's rememberCoroutineScope, so the job is cancelled if
        // the flow leaves composition.
        scope.launch { confirmBankEntry(submit, entry, done, shake, error, busy) }
    }
}

/** The done screen: the amount, who it went to, the document's number, and its two ways out. */
@Composable
internal fun BankDoneContent(
    title: String,
    amount: Double,
    success: String,
    refNumber: String,
    onPrint: () -> Unit,
    onClose: () -> Unit,
) {
    // Starts at 0 and is animated once, by the LaunchedEffect below, when this screen enters
    // composition.
    val enter = remember { Animatable(0f) }
    LaunchedEffect(Unit) { animateBankDoneEnter(enter) }
    BankNight {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        ) {
            SuccessRings(120.dp)
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            Text(sar(amount), color = BankMint, fontSize = 30.sp, fontWeight = FontWeight.Black)
            // The alpha follows the entrance value: 0 gives 0.4, 0.5 gives 0.7 and 1 gives full
            // opacity, so these lines fade in from partly visible.
            Column(Modifier.alpha(0.4f + 0.6f * enter.value), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(success, color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp, textAlign = TextAlign.Center)
                Text("رقم السند $refNumber", color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
            // Busy is always false here, so the button is never shown as loading.
            PremiumActionButton("عرض السند", false, onClick = onPrint)
            // Is the screen's second way out, calling onClose.
            TextButton(onClick = onClose) { Text("تم", color = Color.White, fontWeight = FontWeight.Bold) }
        }
    }
}
