/*
 * A Compose section for editing one reseller: a shop-name field with its own trailing action, two
 * decimal percentage fields, a note on the fixed subscription platform share, and two action
 * buttons. All parsed values and validity flags come from the caller (changed, marginValue, min,
 * max, subValid, subMarginValue, newSub). The text fields write straight into caller-owned
 * MutableState, so the caller must recompute those values on recomposition. Save goes through a
 * guardPayment confirmation before launching saveResellerMargins, while the second button launches
 * toggleResellerStatus at once. Both set busy to true first, which disables both buttons while it
 * stays true.
 */
package com.velvinor.hotspot.ui.screens.owner

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.AccountEntry
import com.velvinor.hotspot.data.model.AccountStatement
import com.velvinor.hotspot.data.model.ResellerItem
import com.velvinor.hotspot.data.model.ResellerReport
import com.velvinor.hotspot.data.model.ResellerTerms
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTopBar
import com.velvinor.hotspot.ui.screens.BankMethod
import com.velvinor.hotspot.ui.screens.BankMoneyFlow
import com.velvinor.hotspot.ui.screens.BankParty
import com.velvinor.hotspot.ui.screens.cashMethods
import com.velvinor.hotspot.ui.screens.sar
import com.velvinor.hotspot.ui.screens.settings.guardPayment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver means this can only be placed inside a Column. marginValue and
 * subMarginValue are taken as the numeric forms of the two margin fields and are only
 * force-unwrapped once the save button's enabled check has passed.
 */
@Composable
private fun ColumnScope.ResellerDetailContent(
    reseller: ResellerItem,
    margin: MutableState<String>,
    subMargin: MutableState<String>,
    terms: ResellerTerms?,
    scope: CoroutineScope,
    viewModel: AuthViewModel,
    onChanged: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    reloadKey: MutableState<Int>,
    changed: Boolean,
    marginValue: Double?,
    min: Double,
    max: Double,
    subValid: Boolean,
    context: Context,
    subMarginValue: Double?,
    newSub: Double?,
) {
    // Keyed on id and shopName, so the local edit resets when a different reseller or a reloaded
    // name arrives. A null name starts as empty text. onValueChange keeps only the first 80
    // characters, so a pasted 100-character name is cut to 80.
    var shopName by remember(reseller.id, reseller.shopName) { mutableStateOf(reseller.shopName ?: "") }
    OutlinedTextField(
        value = shopName,
        onValueChange = { shopName = it.take(80) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("اسم المحل") },
        singleLine = true,
        trailingIcon = { ResellerTrailingIcon(reseller, scope, viewModel, shopName, onChanged, busy, error, info, reloadKey) },
    )
    Spacer(Modifier.height(8.dp))
    // Kept as raw text with no parsing or filtering here. Validity is judged only through the
    // caller-supplied marginValue and the enabled check.
    OutlinedTextField(
        value = margin.value,
        onValueChange = { input -> margin.value = input },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("هامش المنصة على المشترك (٪)") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = subMargin.value,
        onValueChange = { input -> subMargin.value = input },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("هامش الاشتراك للمحل (٪)") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    // Uses 10.0 when terms is null, so the note still shows a value before terms load.
    Text(
        "نسبة المنصة على الاشتراك المنزلي ${pct(terms?.subscriptionPlatformPercent ?: 10.0)} ثابتة، والباقي بعد ربح النقطة لك.",
        modifier = Modifier.padding(top = 4.dp),
        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    )
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Enabled only when not busy, something changed, marginValue is non-null and within
        // min..max inclusive, and subValid holds. For example, with min 0 and max 30,
        // marginValue = 30 enables the button and 30.5 disables it.
        Button(
            onClick = {
                val summary = buildString {
                    // marginValue!! relies on the enabled condition requiring marginValue != null
                    // before onClick can run.
                    append(pct(marginValue!!))
                    val st = subMargin.value
                    append(" · اشتراك ")
                    // subMarginValue!! is evaluated only when the subscription text is non-blank.
                    // Blank text shows "-" instead.
                    append(if (st.isBlank()) "-" else pct(subMarginValue!!))
                }
                guardPayment(context, { error.value = it }, "تأكيد التعديل", summary) {
                    // Clears error and info before launching, so messages from an earlier attempt
                    // do not linger beside the new result.
                    busy.value = true; error.value = null; info.value = null
                    scope.launch {
                        saveResellerMargins(viewModel, reseller, marginValue, newSub, info, onChanged, reloadKey, error, busy)
                    }
                }
            },
            modifier = Modifier.weight(1f),
            enabled = !busy.value && changed && marginValue != null && marginValue in min..max && subValid,
        ) { Text("حفظ التعديل") }
        // Unlike save, this runs with no confirmation and does not clear info. Its label follows
        // the sign of marginPercent: a negative value shows the undo-deletion label, otherwise the
        // delete label.
        OutlinedButton(
            onClick = {
                busy.value = true; error.value = null
                scope.launch {
                    toggleResellerStatus(viewModel, reseller, onChanged, reloadKey, error, busy)
                }
            },
            modifier = Modifier.weight(1f),
            enabled = !busy.value,
        ) { Text(if (reseller.marginPercent < 0) "إلغاء الحذف" else "حذف الموزع القوي") }
    }
}

/** Reseller detail content — money actions (top-up/collect/withdraw, with cancellable
 *  entries) + statement + sales report + the point's terms. */
@Composable
internal fun ResellerDetailContent(
    item: ResellerItem, viewModel: AuthViewModel, onClose: () -> Unit, statement: AccountStatement?, undoable: List<AccountEntry>,
    info: androidx.compose.runtime.MutableState<String?>, error: androidx.compose.runtime.MutableState<String?>, debt: Double,
    flow: androidx.compose.runtime.MutableState<String?>, now: androidx.compose.runtime.MutableState<Long>,
    busy: androidx.compose.runtime.MutableState<Boolean>, cancelling: androidx.compose.runtime.MutableState<AccountEntry?>,
    printing: androidx.compose.runtime.MutableState<Boolean>,
    tab: androidx.compose.runtime.MutableState<Int>, report: androidx.compose.runtime.MutableState<ResellerReport?>,
    margin: androidx.compose.runtime.MutableState<String>, subMargin: androidx.compose.runtime.MutableState<String>,
    terms: ResellerTerms, scope: kotlinx.coroutines.CoroutineScope, onChanged: () -> Unit, reloadKey: androidx.compose.runtime.MutableState<Int>, isChanged: Boolean, marginValue: Double?, min: Double, max: Double, subValid: Boolean, context: android.content.Context, subMarginValue: Double?, newSub: Double?, balance: Double,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 40.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AppTopBar(title = "تفاصيل النقطة", onBack = onClose, subtitle = shopTitle(item))
        AccountHero(
            title = shopTitle(item),
            subtitle = listOfNotNull(item.accountNo?.let { "حساب $it" }, item.phone).joinToString(" · ").ifBlank { null },
            balance = statement?.balance ?: item.balance,
            // Prefer the statement's figures, falling back to the list item's.
            debt = statement?.debt ?: item.debt,
            viewerIsShop = false,
            entries = listOf("ربحها على الكروت" to pct(item.marginPercent),
                "الحالة" to if (item.status == "active") "نشطة" else "موقوفة"),
        )
        // Flash notices right under the hero.
        info.value?.let { Spacer(Modifier.height(8.dp)); OChip(it, OGreen) }
        // Errors are plain red text rather than a chip, so they read differently from success
        // notices.
        error.value?.let { Spacer(Modifier.height(8.dp)); Text(it, color = ORed, fontSize = 13.sp) }
        Spacer(Modifier.height(14.dp))
        // Equal money-action cards with a short explanatory subtitle.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Opening a flow clears the flash notices so an old message is not shown beside the
            // new action.
            MoneyAction(
                title = "شحن رصيد", hint = "نقداً أو حوالة أو بالدين",
                tone = OGreen, sign = "＋",
                modifier = Modifier.weight(1f),
            ) { flow.value = "topup"; info.value = null; error.value = null }
            // Debt of 0.004 or less is treated as none, so float dust below half a cent never
            // offers a collection. The card is dimmed and its tap does nothing.
            MoneyAction(
                title = "استلمت من الدين",
                hint = if (debt > 0.004) "عليها ${oMoney(debt.toString())}" else "ما عليها دين",
                tone = OAmber, sign = "✓",
                modifier = Modifier.weight(1f).alpha(if (debt > 0.004) 1f else 0.45f),
            ) { if (debt > 0.004) { flow.value = "debt"; info.value = null; error.value = null } }
            MoneyAction("سحب", "اخصم من رصيدها", ORed, "−", Modifier.weight(1f)) { flow.value = "withdraw"; info.value = null; error.value = null }
        }
        // Each cancellable entry gets its own card with a countdown and an undo action.
        for (e in undoable) {
            Spacer(Modifier.height(10.dp))
            // Minutes left in the undo window, rounded down and never below 1, so the card never
            // shows 0 or a negative count. For example, 150 s left gives 150000 / 60000 = 2. An
            // unparseable cancellableUntil falls back to now, which gives 0 and then shows 1.
            val minLeft = ((runCatching { java.time.OffsetDateTime.parse(e.cancellableUntil).toInstant().toEpochMilli() }
                .getOrDefault(now.value) - now.value) / 60_000L).coerceAtLeast(1)
            OCard(padding = 12.dp) {
                with(ResellerDetailColumnContent(e, minLeft, busy, cancelling)) { Content() }
            }
        }
        Spacer(Modifier.height(12.dp))
        HowItWorks(false)

        OSection("الحساب", sub = "🖨 كشف للطباعة") { printing.value = true }
        OSegmented(listOf("كشف الحساب", "تقرير المبيعات"), tab.value) { tab.value = it }
        Spacer(Modifier.height(12.dp))
        // A null report means it is still loading, so a spinner is shown. On the statement tab, a
        // report without an account shows nothing.
        report.value.let { r ->
            if (r == null) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            else if (tab.value == 0) r.account?.let { StatementCard(it, false) }
            else ReportBody(r, true)
        }

        OSection("شروط النقطة")
        OCard(padding = 14.dp) {
            ResellerDetailContent(item, margin, subMargin, terms, scope, viewModel, onChanged, busy, error, info, reloadKey, isChanged, marginValue, min, max, subValid, context, subMarginValue, newSub)
        }
    }
    // The print screen stays open while printing is true and closes by resetting that flag.
    if (printing.value) StatementPeriodScreen("كشف حساب ${shopTitle(item)}", viewerIsShop = false, onClose = { printing.value = false }, load = OwnerStatementFetcher(viewModel, item)::fetch)
    // The confirmation dialog exists only while an entry is pending cancellation. Dismissing it
    // clears that entry.
    cancelling.value?.let { e ->
        // Undo-window confirmation.
        AlertDialog(
            onDismissRequest = { cancelling.value = null },
            confirmButton = {
                ResellerDetailCancelButton(e, context, item, scope, viewModel, onChanged, cancelling, error, busy, info, reloadKey)
            },
            dismissButton = { ResellerDetailCancelDismissButton(cancelling) },
            title = { cancelDialogTitle() },
            text = { ResellerDetailShortfallText(item, e) },
        )
    }
    // A withdrawal takes the amount in its own dialog and goes through resellerMoney.
    if (flow.value == "withdraw") {
        ResellerMoneyDialog(viewModel, item, "withdraw", busy, error, info, flow) { refresh(onChanged, reloadKey) }
    }
    // Any mode other than "topup" runs the debt-collection path and is submitted through
    // resellerSettle.
    flow.value?.takeIf { it != "withdraw" }?.let { mode ->
        val isTopup = mode == "topup"
        fun fmt(v: Double) = sar(v)
        // Top-up also offers a "debt" method for unpaid recharges. Collection accepts cash methods
        // only and caps the amount at the current debt, so the remaining debt shown never drops
        // below zero.
        BankMoneyFlow(
            viewModel = viewModel,
            title = if (isTopup) "شحن رصيد بقالة" else "استلام من الدين",
            toLabel = "البقالة",
            account = BankParty(
                name = shopTitle(item),
                accountNo = item.accountNo,
                phone = item.phone,
                caption = listOfNotNull(item.name.takeIf { it != shopTitle(item) },
                    item.phone?.let { "⁦$it⁩" }).joinToString(" · ").ifBlank { null },
            ),
            balance = if (isTopup) "رصيدها الآن" to fmt(balance) else "عليها لك" to fmt(debt),
            hint = if (isTopup) "يزيد رصيدها عندك وتشتري منه كروتك. اختر كيف استلمت المبلغ، أو «بالدين» إذا بتدفع لاحقاً."
                   else "سجّل المبلغ اللي استلمته منها مقابل الدين. رصيدها ما يتغير، والدين ينقص.",
            methods = if (isTopup) cashMethods + BankMethod("debt", "بالدين", "لم أستلم المبلغ بعد")
                      else cashMethods,
            cap = if (isTopup) null else debt,
            capHint = if (isTopup) null else "اللي عليها ${sar(debt)} فقط.",
            stepReview = if (isTopup) "مراجعة الشحن" else "مراجعة سند القبض",
            cta = if (isTopup) "تأكيد الشحن" else "تأكيد الاستلام",
            buildPreviewRows = { e -> if (isTopup) buildList {
                add("رصيدها بعد الشحن" to fmt(balance + e.amount))
                // Only a top-up on "debt" adds to what she owes. Cash top-ups change the balance
                // alone.
                if (e.method == "debt") add("عليها لك بعده" to fmt(debt + e.amount))
            } else buildList {
                // Collection lowers the debt and leaves the balance untouched, matching the info
                // text above.
                add("الباقي عليها بعده" to fmt(debt - e.amount))
            } },
            successTitle = if (isTopup) "تم شحن الرصيد بنجاح" else "تم تسجيل الاستلام بنجاح",
            successHint = (if (isTopup) "لـ " else "من ") + shopTitle(item),
            onClose = { flow.value = null },
            onConfirm = ResellerVoucherDocBuilder(viewModel, item, isTopup)::invoke,
            onDone = { flow.value = null; info.value = null; refresh(onChanged, reloadKey) },
        )
    }
}

/** The cancel dialog's title. */
@Composable
private fun cancelDialogTitle() = Text("إلغاء الشحن؟", fontWeight = FontWeight.Bold)

/** Reloads after a change: tells the caller, and bumps [reloadKey] for this page. */
private fun refresh(onChanged: () -> Unit, reloadKey: MutableState<Int>) {
    onChanged()
    reloadKey.value++
}

/** The shop-name field's save action: enabled once the typed name differs from the stored one. */
@Composable
private fun ResellerTrailingIcon(
    reseller: ResellerItem, scope: CoroutineScope, viewModel: AuthViewModel, shopName: String, onChanged: () -> Unit,
    busy: MutableState<Boolean>, error: MutableState<String?>, info: MutableState<String?>, reloadKey: MutableState<Int>,
) {
    TextButton(
        onClick = {
            busy.value = true; error.value = null; info.value = null
            scope.launch {
                runCatching { viewModel.account.updateReseller(reseller.id, shopName = shopName) }
                    .onSuccess { info.value = "تم حفظ اسم المحل."; refresh(onChanged, reloadKey) }
                    .onFailure { error.value = problem(it) }
                busy.value = false
            }
        },
        enabled = !busy.value && shopName.trim() != (reseller.shopName ?: ""),
    ) { Text("حفظ") }
}
