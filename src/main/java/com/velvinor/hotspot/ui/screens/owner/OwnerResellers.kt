/*
 * Builds the owner's screen for managing points of sale: a list with balance and debt totals, a
 * dialog that adds a shop by phone, a full-screen detail page for one shop, and a dialog that tops
 * up or withdraws a shop's balance directly. ResellersPage owns the loaded list and the all-shops
 * report, reloads both after an add, and opens ResellerDetail for the table row that was tapped.
 * ResellerDetail fetches that shop's own statement, derives its balance, debt and cancellable
 * entries, and passes its state holders to ResellerDetailContent. Adding a shop and the money
 * dialog both confirm through guardPayment before the account call runs, and a failed call becomes
 * an on-screen message through problem.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvinor.hotspot.data.model.AccountEntry
import com.velvinor.hotspot.data.model.ResellerItem
import com.velvinor.hotspot.data.model.ResellerList
import com.velvinor.hotspot.data.model.ResellerReport
import com.velvinor.hotspot.data.model.ResellerTerms
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.DataTable
import com.velvinor.hotspot.ui.components.TableCell
import com.velvinor.hotspot.ui.components.TableColumn
import com.velvinor.hotspot.ui.screens.settings.guardPayment
import java.math.BigDecimal
import java.time.OffsetDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** رقم العربي بلا أصفار مخزّنة ("90" لا "90.000"). */
private fun plain(v: Double): String = BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()

// The page's calls read the kit's number helpers as extensions.
private fun String?.oMoney(): String = oMoney(this)
/**
 * Like oMoney above, each of these wrappers forwards its receiver to the top-level function of the
 * same name, so call sites can chain them, as in r.debt.oNum().
 */
private fun String?.oNum(): Double = oNum(this)
private fun Double.pct(): String = pct(this)
private fun Int.oCount(): String = oCount(this)

/** عنوان نقطة البيع: اسم الدكان، ثم الاسم، ثم الجوال، ثم "نقطة بيع". */
internal fun shopTitle(r: ResellerItem): String =
    r.shopName?.takeIf { it.isNotBlank() } ?: r.name ?: r.phone ?: "نقطة بيع"

/**
 * Screen entry point. Its state lives here, so the add dialog and the detail page see the same
 * list and refresh it through reload.
 */
@Composable
fun ResellersPage(viewModel: AuthViewModel) {
    val scope = rememberCoroutineScope()
    // Null until the first successful load, which is what keeps the spinner below showing.
    var data by remember { mutableStateOf<ResellerList?>(null) }
    var report by remember { mutableStateOf<ResellerReport?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    // Holds only the tapped shop's id, so after a reload the detail page picks up the fresh
    // ResellerItem with the same id.
    var selectedId by remember { mutableStateOf<String?>(null) }

    // Fetches the list first and the overall report second, inside a single runCatching. If
    // resellers() throws, the report is not requested. If only the report throws, the new list is
    // already stored and the error still shows. On failure, earlier data is kept as it was.
    fun reload() {
        scope.launch {
            error = null
            runCatching {
                data = viewModel.account.resellers()
                // Passes null where ResellerDetail passes a shop id.
                report = viewModel.account.resellersReport(null, null, null)
            }.onFailure { error = problem(it, "تعذر تحميل نقاط البيع.") }
        }
    }
    // Keyed on Unit, so the first load runs once when the page enters composition. Later loads
    // come only from reload() calls.
    LaunchedEffect(Unit) { reload() }

    Column {
        Spacer(Modifier.height(4.dp))
        val terms = data?.terms

        error?.let {
            Text(it, color = ORed, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
        }
        // The spinner needs both to be null. A failed reload after a good one leaves data set, so
        // the old list stays visible under the error instead of a spinner.
        if (data == null && error == null) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        }

        data?.let { d ->
            // مؤشرات مالية.
            if (d.resellers.isNotEmpty()) {
                // The two totals appear only once at least one shop exists. Each card takes an
                // equal share of the row width through weight(1f).
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OKpi(
                        "أرصدة البقالات",
                        d.heldForShops.oMoney(),
                        "رصيد تشتري منه كروتك",
                        Modifier.weight(1f),
                    )
                    OKpi(
                        "ديون لك عليها",
                        d.owedToOwner.oMoney(),
                        "شحن بالدين لم يُسدد",
                        Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(12.dp))
            }

            // إضافة بقالة.
            Button(
                onClick = { showAdd = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) { Text("إضافة نقطة بيع") }

            Spacer(Modifier.height(12.dp))
            HowItWorks(false)
            // Null terms, whether before loading or because the server sent none, hide the
            // sentence about platform percentages.
            if (terms != null) {
                Text(
                    "البقالة تشتري بسعر الجملة (سعر الكرت ناقص ربحها). " +
                        "المنصة تأخذ ${terms.platformPercent.pct()} من الكروت و" +
                        "${terms.subscriptionPlatformPercent.pct()} من الاشتراك المنزلي.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }

            // قائمة نقاط البيع.
            OSection("نقاط البيع (${d.resellers.size})")
            if (d.resellers.isEmpty()) {
                Text(
                    "ما أضفت أي نقطة بيع بعد. اطلب من البقالة تسجّل في التطبيق أولاً، " +
                        "ثم أضفها برقم جوالها.",
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
            } else {
                Text(
                    "اضغط على أي نقطة لفتح حسابها.",
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                )
                val cols = listOf(
                    TableColumn("النقطة", 2.2f),
                    TableColumn("الرصيد", 1.6f, true),
                    TableColumn("كروت", 0.8f, true),
                    TableColumn("ربحها", 0.8f, true),
                )
                // Rows are built from d.resellers in the same order, so the row index that
                // DataTable reports maps straight back to a shop.
                val rows = d.resellers.map { r ->
                    val debt = r.debt.oNum()
                    listOf(
                        TableCell(
                            shopTitle(r),
                            sub = listOfNotNull(
                                r.accountNo?.let { "حساب $it" } ?: r.phone,
                                if (r.status != "active") "موقوفة" else null,
                            ).joinToString(" · "),
                            bold = true,
                        ),
                        TableCell(
                            maxOf(r.balance.oNum(), 0.0).toString().oMoney(),
                            sub = if (debt > 0.004) "عليها ${r.debt.oMoney()}" else null,
                            color = if (debt > 0.004) OAmber else null,
                        ),
                        TableCell(r.cards.oCount()),
                        TableCell(r.marginPercent.pct()),
                    )
                }
                // Stores the id, not the index, so a later reload that reorders the list still
                // opens the right shop.
                DataTable(cols, rows, onRowClick = { selectedId = d.resellers[it].id })
            }
        }

        // تقرير مبيعات كل النقاط.
        report?.let { rep ->
            OSection("تقرير مبيعات كل النقاط")
            ReportBody(rep, true)
        }
    }

    // The dialog takes data?.terms, which may be null. It then falls back to its own default
    // limits.
    if (showAdd) {
        AddResellerDialog(
            model = viewModel,
            terms = data?.terms,
            onClose = { showAdd = false },
            onDone = { showAdd = false; reload() },
        )
    }

    // لوحة حساب نقطة البيع المختارة.
    val selected = data?.resellers?.firstOrNull { it.id == selectedId }
    // If a reload no longer contains selectedId, selected becomes null and the detail page closes
    // by itself. onRefresh reloads the list, which in turn re-keys the margin fields in
    // ResellerDetail.
    selected?.let { cur ->
        ResellerDetail(
            model = viewModel,
            item = cur,
            terms = data?.terms,
            onClose = { selectedId = null },
            onRefresh = { reload() },
        )
    }
}

/** مربع إضافة بقالة (بالجوال) مع نسبة الربح والاشتراك المنزلي. */
@Composable
private fun AddResellerDialog(
    model: AuthViewModel,
    terms: ResellerTerms?,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Prefills the server's default margin. Without terms it uses 10.0, which plain shows as "10".
    var marginPercent by remember { mutableStateOf(plain(terms?.defaultMarginPercent ?: 10.0)) }
    var subMarginPercent by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // These fallbacks (1–15 for the margin, up to 15 for the subscription margin) apply only when
    // terms is null. They must match the ranges in ResellerDetail.
    val minM = terms?.minMarginPercent ?: 1.0
    val maxM = terms?.maxMarginPercent ?: 15.0
    val maxSub = terms?.maxSubscriptionMarginPercent ?: 15.0
    val margin = marginPercent.toDoubleOrNull()
    // Unparsable text gives a null margin and therefore false, which keeps the add button
    // disabled.
    val marginOk = margin?.let { it in minM..maxM } ?: false
    val subMargin = subMarginPercent.toDoubleOrNull()
    // A blank subscription margin is allowed and sent as null. Otherwise it must parse and lie
    // between 1 and maxSub, so 0.5 is rejected and 15 is accepted when maxSub is 15.
    val subOk = subMarginPercent.isBlank() || (subMargin != null && subMargin in 1.0..maxSub)

    // Dismissal is ignored while a request is running, so the dialog cannot close under a pending
    // addReseller.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            Button(
                enabled = !busy && phone.isNotBlank() && marginOk && subOk,
                onClick = {
                    val go: () -> Unit = {
                        busy = true
                        error = null
                        scope.launch {
                            runCatching {
                                // margin!! holds because the button is enabled only when
                                // marginOk, which needs margin to be non-null. A blank sub-margin
                                // is sent as null.
                                model.account.addReseller(
                                    phone = phone.trim(),
                                    shopName = name.takeIf { it.isNotBlank() },
                                    marginPercent = margin!!,
                                    subscriptionMargin = subMargin,
                                )
                            }.onSuccess { onDone() }
                                .onFailure { error = problem(it, "تعذر إضافة النقطة.") }
                            // Runs after either outcome. On success, onDone has already closed the
                            // dialog and started a reload.
                            busy = false
                        }
                    }
                    // تأكيد قبل الإضافة، ثم التنفيذ.
                    guardPayment(
                        context,
                        { error = it },
                        "تأكيد إضافة نقطة بيع",
                        "$phone · ${margin!!.pct()}",
                    ) { go() }
                },
            ) { Text("إضافة") }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy) { Text("إلغاء") } },
        title = { Text("إضافة نقطة بيع") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Only non-blank is required here. The value is trimmed when sent, and any other
                // format check is left to the server.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("رقم جوال البقالة") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                // A blank name is sent as null (takeIf), so the list title then falls back to the
                // shop's name or phone.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("اسم النقطة (اختياري)") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = marginPercent,
                    onValueChange = { marginPercent = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("ربحها % (${plain(minM)} – ${plain(maxM)})") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                if (margin != null && terms != null) {
                    // Your share is 100 minus the platform percent minus the margin. For example,
                    // with a platform percent of 20 and a margin of 10 you get 70. Nothing clamps
                    // it, and it is shown even when margin is out of range.
                    val shop = 100 - terms.platformPercent - margin
                    // pct formats the raw difference, so an out-of-range margin can still show
                    // here while the button stays disabled.
                    Text(
                        "تستلم أنت ${shop.pct()} من سعر كل كرت.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                    )
                }
                OutlinedTextField(
                    value = subMarginPercent,
                    onValueChange = { subMarginPercent = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("ربحها من الاشتراك المنزلي % (اختياري، حتى ${plain(maxSub)})") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                Text(
                    "بعد الإضافة اشحن رصيدها من صفحتها لتبدأ تشتري. " +
                        "المنصة تخصم نسبتها من محفظتك وقت كل بيع، فلازم فيها رصيد يغطيها.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                )
                // Shows errors from both guardPayment's callback and the failed add call in the
                // same place.
                error?.let { Text(it, color = ORed, fontSize = 13.sp) }
            }
        },
    )
}

/** شاشة كاملة — بديل ملء الشاشة للـ dialog. */
@Composable
private fun FullScreen(
    onClose: () -> Unit,
    model: AuthViewModel,
    content: @Composable () -> Unit,
) {
    // usePlatformDefaultWidth = false removes the platform's dialog width limit, so the Surface
    // can fill the whole screen. A back press or outside dismissal calls onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            content()
        }
    }
}

/**
 * Detail page for one shop. It holds all the page's state and derived values here and passes them,
 * mostly as MutableState holders, to ResellerDetailContent, which can then read and write them.
 */
@Composable
private fun ResellerDetail(
    model: AuthViewModel,
    item: ResellerItem,
    terms: ResellerTerms?,
    onClose: () -> Unit,
    onRefresh: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on id and the stored margin, so when a refresh brings a new marginPercent the field
    // resets to it and any unsaved edit is dropped. The same applies to subMargin.
    val margin = remember(item.id, item.marginPercent) { mutableStateOf(plain(item.marginPercent)) }
    val subMargin = remember(item.id, item.subscriptionMarginPercent) {
        mutableStateOf(item.subscriptionMarginPercent?.let { plain(it) } ?: "")
    }
    // The open money flow ("topup" or "debt"); null when none is open.
    val action = remember { mutableStateOf<String?>(null) }
    // Whether the period statement's print screen is open.
    val showReport = remember { mutableStateOf(false) }
    // 0 is the statement tab, 1 is the sales report tab.
    val tab = remember { mutableStateOf(0) }
    // Every bump changes the key of the statement fetch below, so incrementing it re-runs that
    // fetch without touching the list.
    val refreshKey = remember { mutableStateOf(0) }

    // كشف حساب النقطة (رصيدها وحركاتها)، يُعاد جلبه كلما تغيّر refreshKey.
    val report = remember { mutableStateOf<ResellerReport?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val cancelTarget = remember { mutableStateOf<AccountEntry?>(null) }
    // A timestamp refreshed every 15 seconds, not a clock. A cancel window can therefore still
    // look open for up to 15 seconds after it has closed.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }

    // Same fallback ranges as AddResellerDialog, used when terms is null.
    val minM = terms?.minMarginPercent ?: 1.0
    val maxM = terms?.maxMarginPercent ?: 15.0
    val maxSub = terms?.maxSubscriptionMarginPercent ?: 15.0
    val marginValue = margin.value.toDoubleOrNull()
    val subMarginValue = subMargin.value.toDoubleOrNull()
    // نسبة الاشتراك الفارغة تعني صفراً عند المقارنة والحفظ.
    val smOrZero = if (subMargin.value.isBlank()) 0.0 else subMarginValue
    // Same rule as the add dialog: blank, or a parsed value from 1 to maxSub inclusive.
    val subOk = subMargin.value.isBlank() || (subMarginValue != null && subMarginValue >= 1.0 && subMarginValue <= maxSub)
    // Blank text and a missing stored value both compare as 0.0, so clearing an unset field is no
    // change. Unparsable margin text (null) always differs from the stored value. Unparsable
    // subscription text becomes -1.0, which differs from any stored value other than -1.0. For
    // example, stored 5.0 against the field text "5" counts as unchanged.
    val changed = marginValue != item.marginPercent ||
        (smOrZero ?: -1.0) != (item.subscriptionMarginPercent ?: 0.0)

    // Runs again on every refresh because refreshKey changes. A failed fetch sets report to null
    // and shows no error, so the figures fall back to the list item.
    LaunchedEffect(item.id, refreshKey.value) {
        // The first argument is this shop's id, unlike the list page's call with null.
        report.value = runCatching { model.account.resellersReport(item.id, null, null) }.getOrNull()
    }
    // تحديث الوقت الحالي كل 15 ثانية لإعادة حساب مهلة الإلغاء.
    LaunchedEffect(Unit) { while (true) { delay(15000); now.value = System.currentTimeMillis() } }

    // الرصيد والدين من كشف الحساب إن وُجد، وإلا من بيانات القائمة.
    val account = report.value?.account
    // Balance and debt both prefer the freshly fetched statement and fall back to the list item
    // when the fetch failed or has not finished.
    val balance = account?.balance ?: item.balance
    val balanceV = balance.oNum()
    val debtV = (account?.debt ?: item.debt).oNum()

    // الحركات التي أنشأها المستخدم الحالي ولم تُلغَ وما زالت مهلة إلغائها قائمة.
    val me = model.state.session?.user?.id
    // An entry qualifies only if it is not cancelled, this user created it, and its deadline is
    // later than now. When no user is signed in, me is null and no entry qualifies, because
    // createdBy must be non-null.
    val cancellables = (account?.entries ?: emptyList()).filter { e ->
        !e.cancelled && e.createdBy != null && e.createdBy == me &&
            (e.cancellableUntil?.let {
                // The deadline is parsed as an ISO-8601 timestamp with an offset. A missing or
                // unparsable value becomes 0L, which is never later than now, so that entry is
                // left out.
                runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
            } ?: 0L) > now.value
    }

    // The page itself is ResellerDetailContent's: top-up and debt collection through BankMoneyFlow,
    // the cancellable entries, the statement and sales report, and the terms.
    FullScreen(onClose, model) {
        // Missing terms are replaced by a default-constructed ResellerTerms, so the content always
        // receives a non-null value.
        ResellerDetailContent(
            item, model, onClose, account, cancellables, notice, error, debtV, action, now, busy, cancelTarget,
            showReport, tab, report, margin, subMargin, terms ?: ResellerTerms(), scope, onRefresh, refreshKey,
            changed, marginValue, minM, maxM, subOk, context, subMarginValue, smOrZero, balanceV,
        )
    }
}


/** زر إجراء مالي سريع: رمز داخل دائرة مع عنوان وتلميح. */
@Composable
fun MoneyAction(
    title: String,
    hint: String,
    tone: Color,
    sign: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The clickable modifier goes on the caller's modifier before OCard receives it, so the whole
    // card, not just the circle, reacts to a tap.
    OCard(modifier.clickable(onClick = onClick), 14.dp) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(tone.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(sign, color = tone, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.height(10.dp))
        Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(hint, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}

/**
 * The amount dialog of a direct money action on a shop's balance ([kind] "topup" or "withdraw"),
 * confirmed through guardPayment. The page's «سحب» opens it for a withdrawal.
 */
@Composable
internal fun ResellerMoneyDialog(
    model: AuthViewModel,
    item: ResellerItem,
    kind: String,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>,
    actionState: MutableState<String?>,
    refresh: () -> Unit,
) {
    // The busy, error, notice and action holders belong to the caller. Writing them through these
    // delegates updates the page that opened the dialog.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by busyState
    var error by errorState
    var notice by noticeState
    var action by actionState
    // Keyed on kind, so switching between top-up and withdraw starts with an empty amount.
    var amount by remember(kind) { mutableStateOf("") }
    // Any text that fails to parse, or is 0 or negative, keeps the button disabled. For example,
    // "0" and "-5" are rejected, while "25.5" is accepted.
    val value = amount.toDoubleOrNull()
    AlertDialog(
        onDismissRequest = { if (!busy) action = null },
        confirmButton = {
            Button(
                enabled = !busy && value != null && value > 0,
                onClick = {
                    value?.let { v ->
                        guardPayment(
                            context,
                            { error = it },
                            if (kind == "topup") "تأكيد التعبئة" else "تأكيد السحب",
                            "${shopTitle(item)} · ${v.toString().oMoney()}",
                        ) {
                            // busy is set only after guardPayment confirms, so an abandoned
                            // confirmation leaves the dialog usable.
                            busy = true
                            error = null
                            scope.launch {
                                // kind is sent exactly as given. On success the dialog closes by
                                // clearing action, the notice is set, and refresh re-fetches the
                                // data.
                                runCatching { model.account.resellerMoney(item.id, kind, v) }
                                    .onSuccess { notice = "تمت العملية."; action = null; refresh() }
                                    .onFailure { error = problem(it, "تعذر تنفيذ العملية.") }
                                // Always runs after either outcome, so the buttons come back even
                                // when the call fails and the dialog stays open with its error.
                                busy = false
                            }
                        }
                    }
                },
            ) { Text("تنفيذ") }
        },
        dismissButton = { TextButton(onClick = { action = null }, enabled = !busy) { Text("إلغاء") } },
        title = { Text(if (kind == "topup") "تعبئة الرصيد" else "سحب من الرصيد") },
        text = {
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("المبلغ") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
        },
    )
}
