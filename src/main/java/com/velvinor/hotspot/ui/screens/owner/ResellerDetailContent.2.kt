package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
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

/** Reseller detail content — money actions (top-up/collect, with cancellable
 *  entries) + statement + sales report + the point's terms. */
@Composable
private fun ResellerDetailContent(
    item: ResellerItem, viewModel: AuthViewModel, onClose: () -> Unit, statement: AccountStatement?, undoable: List<AccountEntry>,
    info: androidx.compose.runtime.MutableState<String?>, error: androidx.compose.runtime.MutableState<String?>, debt: Double,
    flow: androidx.compose.runtime.MutableState<String?>, now: androidx.compose.runtime.MutableState<Long>,
    busy: androidx.compose.runtime.MutableState<Boolean>, cancelling: androidx.compose.runtime.MutableState<AccountEntry?>,
    printing: androidx.compose.runtime.MutableState<Boolean>,
    tab: androidx.compose.runtime.MutableState<Int>, report: androidx.compose.runtime.MutableState<ResellerReport?>,
    margin: androidx.compose.runtime.MutableState<String?>, subMargin: androidx.compose.runtime.MutableState<String?>,
    terms: ResellerTerms, scope: kotlinx.coroutines.CoroutineScope, onChanged: () -> Unit, reloadKey: androidx.compose.runtime.MutableState<Int>, isChanged: Boolean, m: Double?, min: Double, max: Double, subValid: Boolean, context: android.content.Context, sm: Double?, newSub: Double?, balance: Double,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 40.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AppTopBar(title = "تفاصيل النقطة", onBack = onClose, subtitle = shopTitle(item))
        AccountHero(
            name = shopTitle(item),
            meta = listOfNotNull(item.accountNo?.let { "حساب $it" }, item.phone).joinToString(" · ").ifBlank { null },
            balance = statement?.balance ?: item.balance,
            // Prefer the statement's figures, falling back to the list item's.
            debt = statement?.debt ?: item.debt,
            debtBase = false,
            chips = listOf("ربحها على الكروت" to pct(item.marginPercent),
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
                label = "شحن رصيد", subtitle = "نقداً أو حوالة أو بالدين",
                color = OGreen, icon = "＋",
                modifier = Modifier.weight(1f),
            ) { flow.value = "topup"; info.value = null; error.value = null }
            // Debt of 0.004 or less is treated as none, so float dust below half a cent never
            // offers a collection. The card is dimmed and its tap does nothing.
            MoneyAction(
                label = "استلمت من الدين",
                subtitle = if (debt > 0.004) "عليها ${oMoney(debt.toString())}" else "ما عليها دين",
                color = OAmber, icon = "✓",
                modifier = Modifier.weight(1f).alpha(if (debt > 0.004) 1f else 0.45f),
            ) { if (debt > 0.004) { flow.value = "debt"; info.value = null; error.value = null } }
        }
        // Each cancellable entry gets its own card with a countdown and an undo action.
        for (e in undoable) {
            Spacer(Modifier.height(10.dp))
            // Minutes left in the undo window, rounded down and never below 1, so the card never
            // shows 0 or a negative count. For example, 150 s left gives 150000 / 60000 = 2. An
            // unparseable cancellableUntil falls back to now, which gives 0 and then shows 1.
            val minLeft = ((runCatching { java.time.OffsetDateTime.parse(e.cancellableUntil).toInstant().toEpochMilli() }
                .getOrDefault(now.value) - now.value) / 60_000L).coerceAtLeast(1)
            OCard(pad = 12.dp) {
                entryCardContent(e, minLeft, busy, cancelling)
            }
        }
        Spacer(Modifier.height(12.dp))
        HowItWorks(false)

        OSection("الحساب", action = "🖨 كشف للطباعة") { printing.value = true }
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
        OCard(pad = 14.dp) {
            resellerTermsCard(item, margin, subMargin, terms, scope, viewModel, onChanged, busy, error, info, reloadKey, isChanged, m, min, max, subValid, context, sm, newSub)
        }
    }
    // The print screen stays open while printing is true and closes by resetting that flag.
    if (printing.value) StatementPeriodScreen("كشف حساب ${shopTitle(item)}", balance = false, onDismiss = { printing.value = false }, fetch = printStatementPeriod(viewModel, item))
    // The confirmation dialog exists only while an entry is pending cancellation. Dismissing it
    // clears that entry.
    cancelling.value?.let { e ->
        // Undo-window confirmation.
        AlertDialog(
            onDismissRequest = { cancelling.value = null },
            confirmButton = {
                cancelConfirmButton(e, context, item, scope, viewModel, onChanged, cancelling, error, busy, info, reloadKey)
            },
            dismissButton = { cancelDismissButton(cancelling) },
            title = { cancelDialogTitle() },
            text = { cancelDialogText(item, e) },
        )
    }
    // Any mode other than "topup" runs the debt-collection path and is submitted through
    // resellerSettle.
    flow.value?.let { mode ->
        val isTopup = mode == "topup"
        fun fmt(v: Double) = sar(v)
        // Top-up also offers a "debt" method for unpaid recharges. Collection accepts cash methods
        // only and caps the amount at the current debt, so the remaining debt shown never drops
        // below zero.
        BankMoneyFlow(
            viewModel = viewModel,
            title = if (isTopup) "شحن رصيد بقالة" else "استلام من الدين",
            confirmLabel = "البقالة",
            party = BankParty(
                name = shopTitle(item),
                acc = item.accountNo,
                phone = item.phone,
                sub = listOfNotNull(item.name.takeIf { it != shopTitle(item) },
                    item.phone?.let { "⁦$it⁩" }).joinToString(" · ").ifBlank { null },
            ),
            statusCell = if (isTopup) "رصيدها الآن" to fmt(balance) else "عليها لك" to fmt(debt),
            info = if (isTopup) "يزيد رصيدها عندك وتشتري منه كروتك. اختر كيف استلمت المبلغ، أو «بالدين» إذا بتدفع لاحقاً."
                   else "سجّل المبلغ اللي استلمته منها مقابل الدين. رصيدها ما يتغير، والدين ينقص.",
            methods = if (isTopup) cashMethods + BankMethod("debt", "بالدين", "لم أستلم المبلغ بعد")
                      else cashMethods,
            amountMax = if (isTopup) null else debt,
            amountCap = if (isTopup) null else "اللي عليها ${sar(debt)} فقط.",
            amountLabel = if (isTopup) "مراجعة الشحن" else "مراجعة سند القبض",
            confirmTitle = if (isTopup) "تأكيد الشحن" else "تأكيد الاستلام",
            rows = { e -> if (isTopup) buildList {
                add("رصيدها بعد الشحن" to fmt(balance + e.amount))
                // Only a top-up on "debt" adds to what she owes. Cash top-ups change the balance
                // alone.
                if (e.method == "debt") add("عليها لك بعده" to fmt(debt + e.amount))
            } else buildList {
                // Collection lowers the debt and leaves the balance untouched, matching the info
                // text above.
                add("الباقي عليها بعده" to fmt(debt - e.amount))
            } },
            ok = if (isTopup) "تم شحن الرصيد بنجاح" else "تم تسجيل الاستلام بنجاح",
            successWho = (if (isTopup) "لـ " else "من ") + shopTitle(item),
            onClose = { flow.value = null },
            submit = { e ->
                if (isTopup) viewModel.resellerRecharge(item.id, e.amount, e.method)
                else viewModel.resellerSettle(item.id, e.amount, e.method)
            },
            onDone = { flow.value = null; info.value = null; refresh(onChanged, reloadKey) },
        )
    }
}
