package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.TransferLimits
import com.velvinor.hotspot.data.model.TransferQuote
import com.velvinor.hotspot.data.model.WalletAccount
import com.velvinor.hotspot.data.model.WalletTransferInfo
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.owner.problem
import com.velvinor.hotspot.ui.screens.settings.PinPadDialog
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Transfer to another account: the beneficiary's account number is checked, then the amount and
 * note give the server's quote (fee and total), which the user confirms with the PIN; the
 * receipt follows. The header's info button shows the intro again.
 */
@Composable
fun TransferScreen(state: AuthUiState, viewModel: AuthViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    BackHandler { viewModel.openWallet() }
    val intro = remember { mutableStateOf(false) }
    val account = remember { mutableStateOf<WalletAccount?>(null) }
    val reloadAccount = remember { mutableStateOf(0) }
    LaunchedEffect(reloadAccount.value) {
        viewModel.refreshWalletQuietly()
        runCatching { viewModel.account.walletAccount() }.onSuccess { account.value = it }
    }
    val accountNo = remember { mutableStateOf("") }
    val accountError = remember { mutableStateOf<String?>(null) }
    val verifiedFor = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val amount = remember { mutableStateOf("") }
    val amountError = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }
    val quote = remember { mutableStateOf<TransferQuote?>(null) }
    val needPin = remember { mutableStateOf(false) }
    val pressKey = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf<WalletTransferInfo?>(null) }
    val shake = remember { Animatable(0f) }
    val accountFocus = remember { FocusRequester() }
    val amountFocus = remember { FocusRequester() }
    val verified = verifiedFor.value != null && verifiedFor.value == accountNo.value.trim()
    val step = when {
        quote.value != null -> 2
        verified -> 1
        else -> 0
    }
    if (intro.value) {
        TransferIntro(onDone = { intro.value = false })
        return
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        TransferScreenContent(
            viewModel, intro, state.walletBalance.balance.toDoubleOrNull(), state,
            account.value?.transfers ?: TransferLimits(), account, step, shake, verified, accountError, scope,
            accountFocus, accountNo, busy, verifiedFor, context, amount.value.toLongOrNull() ?: 0L, amountError,
            amountFocus, amount, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f), note, needPin, quote, pressKey,
        )
    }
    val pending = quote.value
    if (needPin.value && pending != null) {
        PinPadDialog(
            title = "تأكيد التحويل",
            subtitle = "${sar(pending.total)} إلى ${pending.recipientName ?: pending.recipientAccountNo}",
            onCancel = { needPin.value = false },
            onSubmit = { pin, finish ->
                scope.launch { transferSubmit(viewModel, pending, pin, pressKey, finish, quote, done, reloadAccount) }
            },
        )
    }
    done.value?.let { t ->
        TransferReceiptDialog(t, onClose = {
            done.value = null
            viewModel.openWallet()
        })
    }
}

/**
 * The transfer sheet: the account number with its check, then the amount and note, then the
 * quote to confirm. A transfer switched off for this account shows only why.
 */
@Composable
internal fun ColumnScope.TransferSheetContent(
    limits: TransferLimits,
    step: Int,
    shake: Animatable<Float, AnimationVector1D>,
    verified: Boolean,
    accountError: MutableState<String?>,
    scope: CoroutineScope,
    model: AuthViewModel,
    accountFocus: FocusRequester,
    accountNo: MutableState<String>,
    busy: MutableState<Boolean>,
    verifiedFor: MutableState<String?>,
    context: Context,
    balance: Double?,
    amountValue: Long,
    amountError: MutableState<String?>,
    amountFocus: FocusRequester,
    amount: MutableState<String>,
    muted: Color,
    note: MutableState<String>,
    needPin: MutableState<Boolean>,
    quote: MutableState<TransferQuote?>,
    pressKey: MutableState<String?>,
) {
    if (!limits.enabled) {
        Text("التحويل من حسابك غير متاح حالياً.", color = bankBad, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        return
    }
    BankSteps(listOf("المستفيد", "المبلغ", "التأكيد"), step)
    Spacer(Modifier.height(20.dp))
    BankLabel("رقم حساب المستفيد")
    Spacer(Modifier.height(8.dp))
    Row(
        Modifier.fillMaxWidth()
            .graphicsLayer { translationX = shake.value }
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f))
            .border(
                1.5.dp,
                if (accountError.value != null) bankBad else if (verified) bankOk else bankViolet.copy(alpha = 0.35f),
                RoundedCornerShape(18.dp),
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleIcon(Icons.Rounded.AccountBalance, bankViolet, 40.dp)
        Spacer(Modifier.width(12.dp))
        AccountFieldContent(this, scope, shake, model, accountFocus, accountNo, accountError, busy, verifiedFor).Content()
        Spacer(Modifier.width(10.dp))
        if (verified) {
            Icon(Icons.Rounded.CheckCircle, "تم التحقق", tint = bankOk)
        } else {
            Icon(
                Icons.Rounded.ContentPaste, "لصق", tint = bankViolet,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable {
                    pasteFromClipboard(context)?.latinDigits()?.take(10)?.let {
                        accountNo.value = it
                        accountError.value = null
                    }
                },
            )
        }
    }
    AnimatedVisibility(visible = accountError.value != null) {
        with(AccountErrorText(accountError)) { Content() }
    }
    AnimatedVisibility(visible = !verified) {
        TransferContinueContent(scope, shake, model, busy, accountNo, accountError, verifiedFor).invoke(this)
    }
    AnimatedVisibility(visible = verified && quote.value == null) {
        TransferReviewContent(
            balance, amountValue, limits, scope, model, amountError, amountFocus, amount, muted, note, busy,
            needPin, accountNo, quote, pressKey, verifiedFor, accountError,
        )
    }
    quote.value?.let { q ->
        Spacer(Modifier.height(18.dp))
        BankLabel("راجع التحويل")
        Spacer(Modifier.height(8.dp))
        BankRow("المستفيد", q.recipientName ?: "—", strong = true)
        BankRow("رقم الحساب", q.recipientAccountNoDisplay ?: q.recipientAccountNo, ltr = true)
        BankRow("المبلغ", sar(q.amount))
        BankRow("العمولة", sar(q.fee))
        BankRow("الإجمالي", sar(q.total), strong = true)
        q.balanceAfter?.let { BankRow("رصيدك بعد التحويل", sar(it)) }
        q.note?.let { BankRow("البيان", it) }
        Spacer(Modifier.height(18.dp))
        PremiumActionButton("تأكيد التحويل", false) { needPin.value = true }
        TextButton(onClick = { quote.value = null; needPin.value = false }, Modifier.fillMaxWidth()) { Text("تعديل") }
    }
}

/**
 * Checks the account number with the server: on success it is marked verified; otherwise the
 * field shows why and shakes. Nothing is sent while a check is running.
 */
internal fun lookup(
    scope: CoroutineScope,
    accountNo: MutableState<String>,
    accountError: MutableState<String?>,
    shake: Animatable<Float, AnimationVector1D>,
    busy: MutableState<Boolean>,
    viewModel: AuthViewModel,
    verifiedFor: MutableState<String?>,
) {
    val number = accountNo.value.trim()
    if (busy.value) return
    scope.launch {
        if (number.length < 6) {
            accountError.value = "أدخل رقم الحساب كاملاً."
            shake.shake()
            return@launch
        }
        busy.value = true
        runCatching { viewModel.account.transferLookup(number) }
            .onSuccess { verifiedFor.value = number }
            .onFailure {
                accountError.value = problem(it, "تعذر التحقق من الحساب.")
                shake.shake()
            }
        busy.value = false
    }
}

/**
 * Asks the server for the transfer's quote. An empty amount or an account changed since its check
 * is refused here; the server's refusal (balance, limits) shows under the amount. A fresh quote
 * gets a fresh idempotency key and needs the PIN again.
 */
internal fun reviewTransfer(
    limits: TransferLimits?,
    scope: CoroutineScope,
    needPin: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    amountError: MutableState<String?>,
    viewModel: AuthViewModel,
    amountValue: Long,
    accountNo: MutableState<String>,
    note: MutableState<String>,
    quote: MutableState<TransferQuote?>,
    pressKey: MutableState<String?>,
    verifiedFor: MutableState<String?>,
    accountError: MutableState<String?>,
) {
    needPin.value = false
    if (amountValue <= 0L) {
        amountError.value = "أدخل المبلغ."
        return
    }
    if (limits != null && !limits.enabled) {
        amountError.value = "التحويل من حسابك غير متاح حالياً."
        return
    }
    if (verifiedFor.value != accountNo.value.trim()) {
        accountError.value = "تحقّق من رقم الحساب أولاً."
        return
    }
    scope.launch {
        busy.value = true
        viewModel.quote(accountNo.value, amountValue, note.value)
            .onSuccess {
                quote.value = it
                pressKey.value = UUID.randomUUID().toString()
            }
            .onFailure { amountError.value = problem(it, "تعذر احتساب التحويل.") }
        busy.value = false
    }
}

/** The three intro pages over the night background, with a button to start. */
@Composable
private fun TransferIntro(onDone: () -> Unit) {
    val pager = rememberPagerState { 3 }
    val scope = rememberCoroutineScope()
    BankNight {
        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
            HorizontalPager(pager, Modifier.weight(1f)) { page ->
                with(IntroPagerContent(pager)) { Content(page) }
            }
            Box(Modifier.padding(20.dp)) {
                val last = pager.currentPage == 2
                PremiumActionButton(if (last) "ابدأ التحويل" else "التالي", false) {
                    if (last) onDone() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                }
            }
        }
    }
}

// The intro's art: one plain shape each, brighter on the page shown.
@Composable
internal fun IntroAccountArt(active: Boolean) = IntroShape(bankViolet, active)

@Composable
internal fun IntroStepsArt(active: Boolean) = IntroShape(bankMint, active)

@Composable
internal fun IntroReceiptArt(active: Boolean) = IntroShape(bankGold, active)

@Composable
private fun IntroShape(color: Color, active: Boolean) {
    Box(Modifier.size(150.dp).alpha(if (active) 1f else 0.5f).clip(CircleShape).background(color))
}
