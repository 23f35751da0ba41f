/*
 * Builds the operator's point-of-sale views from AuthUiState, and all actions go through
 * AuthViewModel. The hub refreshes with refreshPos, reads state.posMe and opens a network with
 * openPosNetwork(id). The network screen then refreshes with refreshPosNetwork and reads
 * state.posDetail. Three boolean MutableState holders are shared between the screen body and the
 * statement, rename and top-up overlays, so either side can open or close them. The top-up preview
 * is computed locally from the loaded statement, while the receipt uses the server's deposit
 * response; afterwards both the network account and the wallet are reloaded.
 */
package com.velvinor.hotspot.ui.screens.pos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.data.model.ResellerItem
import com.velvinor.hotspot.data.model.ResellerMe
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.GradientIconChip
import com.velvinor.hotspot.ui.components.IshaarCard
import com.velvinor.hotspot.ui.screens.BankDoc
import com.velvinor.hotspot.ui.screens.BankMoneyFlow
import com.velvinor.hotspot.ui.screens.BankParty
import com.velvinor.hotspot.ui.screens.DetailTopBar
import com.velvinor.hotspot.ui.screens.nowRows
import com.velvinor.hotspot.ui.screens.sar
import com.velvinor.hotspot.ui.screens.owner.OAmber
import com.velvinor.hotspot.ui.screens.owner.OCard
import com.velvinor.hotspot.ui.screens.owner.OGold
import com.velvinor.hotspot.ui.screens.owner.OGoldLight
import com.velvinor.hotspot.ui.screens.owner.OGreen
import com.velvinor.hotspot.ui.screens.owner.OInk
import com.velvinor.hotspot.ui.screens.owner.StatementPeriodScreen
import com.velvinor.hotspot.ui.screens.owner.oMoney
import com.velvinor.hotspot.ui.screens.owner.oNum

// Point-of-sale ("نقطة البيع") screens: a hub listing the operator's account
// with each network, and a per-network screen with its balance, statement,
// shop name and a wallet top-up flow.

private fun stateChip(r: ResellerItem): Pair<String, Color> = when {
    // Branches are checked in order, so a suspended account shows its suspended label even when it
    // has debt or balance. The 0.004 threshold makes tiny positive amounts count as zero.
    r.status != "active" -> "موقوفة" to OAmber
    // With debt, the balance is clamped at zero before formatting. For example, balance -3 and
    // debt 12.5 show a balance built from 0.0 next to the 12.5 owed. The clamped Double is turned
    // back into a String because oMoney is called with strings elsewhere here.
    oNum(r.debt) > 0.004 -> "رصيد ${oMoney(max(oNum(r.balance), 0.0).toString())} · عليك ${oMoney(r.debt)}" to OAmber
    // Only reached when the account is active and owes nothing above the threshold.
    oNum(r.balance) > 0.004 -> "رصيدك ${oMoney(r.balance)}" to OGreen
    else -> "رصيدك 0" to Color(0xFF7C8591)
}

// ── Entrance card ───────────────────────────────────────────────────────────

@Composable
fun PosEntranceCard(me: ResellerMe, onClick: () -> Unit) {
    // The number of network accounts decides which subtitle wording is used.
    val n = me.accounts.size
    // accounts[0] is read only when there is exactly one account. With zero accounts the plural
    // branch runs and shows a count of 0.
    val sub = if (n == 1) "حسابك مع ${me.accounts[0].network?.name ?: "الشبكة"}" else "حساباتك مع $n شبكات"
    // The whole gradient card is the click target, and the inner padding is applied after
    // clickable, so the ripple covers the padded area too.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF2E2378), OInk)))
            .clickable { onClick() }
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(46.dp).clip(RoundedCornerShape(16.dp)).background(OGold),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative, so it passes a null content description.
                Icon(Icons.Rounded.Storefront, null, Modifier.size(25.dp), tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f lets the title column take the remaining width, which keeps the trailing
            // open label at the far edge.
            Column(Modifier.weight(1f)) {
                Text("نقطة البيع", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Text(sub, color = Color.White.copy(alpha = 0.65f), fontSize = 13.sp)
            }
            Text("فتح", color = OGoldLight, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// ── Hub: the operator's accounts, each tappable ─────────────────────────────

@Composable
fun PosHubScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // System back goes through the view model's navigation, not the activity's default back
    // handling.
    BackHandler { viewModel.goBack() }
    // The Unit key runs the refresh once each time the hub enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshPos() }
    val me = state.posMe

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
                .padding(top = 20.dp, bottom = 48.dp),
        ) {
            DetailTopBar("نقطة البيع") { viewModel.goBack() }
            Spacer(Modifier.height(14.dp))
            Text(
                "اختر الشبكة اللي تبي تشتغل معها. لكل شبكة حساب ودفتر منفصل.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            Spacer(Modifier.height(14.dp))

            // A null posMe means the data is not loaded yet, so a spinner shows instead of the
            // list.
            if (me == null) {
                Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
            // Errors are shown independently of loading, so an error can appear beside the spinner
            // when posMe is still null.
            state.posError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }

            // Each account becomes one tappable card. Tapping passes only its id, and the network
            // screen then loads its own detail.
            me?.accounts?.forEach { a ->
                val (note, noteColor) = stateChip(a)
                // The bottom padding is applied before clickable, so the gap between cards is
                // outside the tap area.
                OCard(Modifier.padding(bottom = 12.dp).clickable { viewModel.openPosNetwork(a.id) }, radius = 16.dp) {
                    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(OGoldLight),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Rounded.Storefront, null, Modifier.size(23.dp), tint = OGold)
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(a.network?.name ?: "شبكة", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(7.dp).clip(CircleShape).background(noteColor))
                                Spacer(Modifier.width(6.dp))
                                Text(note, color = noteColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        // This chevron is drawn as a text glyph, not an icon.
                        Text("‹", color = muted, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// ── One network: balance, statement, shop name and wallet top-up ───────────

@Composable
fun PosNetworkScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    val context = LocalContext.current
    BackHandler { viewModel.goBack() }
    // Reload this network's account every time the screen opens.
    LaunchedEffect(Unit) { viewModel.refreshPosNetwork() }

    // posDetail stays null until refreshPosNetwork delivers. Each dialog below checks for a
    // non-null account, so none of them can open before then.
    val d = state.posDetail
    val a = d?.account
    // The screen's body (PosNetworkScreenContent) opens the dialogs below through these holders.
    val depositing = remember { mutableStateOf(false) }
    val renaming = remember { mutableStateOf(false) }
    val printing = remember { mutableStateOf(false) }
    // These property delegates read and write the same MutableState objects passed to the body.
    // Setting showTopUp to false here therefore also clears the body's holder, and the reverse is
    // true too.
    var showTopUp by depositing
    var showRename by renaming
    var showStatement by printing
    // The wallet balance is read from the hub data (posMe), not from posDetail.
    val walletBal = oNum(state.posMe?.walletBalance)

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The remembered holders survive recomposition, so dialog flags are not reset when state
        // changes.
        PosNetworkScreenContent(a, viewModel, d, state, remember { mutableStateOf(null) }, renaming, depositing, printing, remember { mutableStateOf(0) })()
    }
    if (showStatement && a != null) {
        // The period picker hands back from and to dates, and each choice is forwarded as a
        // statement request for this account id.
        StatementPeriodScreen("كشف حساب ${a.network?.name ?: ""}", true, { showStatement = false }) { from, to ->
            viewModel.account.posStatement(a.id, from, to)
        }
    }
    if (showRename && a != null) {
        // Shop name printed on each customer receipt, capped at 80 characters.
        var name by remember { mutableStateOf(a.shopName ?: "") }
        // Because name is remembered inside this conditional block, closing the dialog discards
        // it. Reopening starts again from the account's current shop name.
        AlertDialog(
            onDismissRequest = { showRename = false },
            confirmButton = { Button(onClick = { viewModel.posRename(name) { showRename = false } }) { Text("حفظ") } },
            dismissButton = { TextButton(onClick = { showRename = false }) { Text("إلغاء") } },
            title = { Text("اسم المحل") },
            text = {
                Column {
                    Text(
                        "هذا الاسم يُطبع على إيصال الزبون، مثل «بقالة النور».",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                        fontSize = 13.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Input longer than 80 characters is cut with take(80) as it is typed, not
                    // rejected.
                    OutlinedTextField(
                        name,
                        { name = it.take(80) },
                        Modifier.fillMaxWidth(),
                        placeholder = { Text("اسم محلك") },
                        singleLine = true,
                    )
                }
            },
        )
    }
    // Wallet → network account transfer: pays the debt first, the rest tops up
    // the balance, then resyncs the network account and the wallet.
    if (showTopUp && a != null) {
        // A negative balance is clamped to 0 here, so it does not lower the projected balance
        // after the top-up.
        val balance = max(oNum(d?.statement?.balance), 0.0)
        val debt = oNum(d?.statement?.debt)
        val network = a.network
        val netName = network?.name ?: "الشبكة"
        // The title and the balance line switch to their debt wording only when debt is above
        // 0.004.
        val topUpTitle = if (debt > 0.004) "سداد وشحن من محفظتي" else "شحن رصيدي من محفظتي"
        // A blank shop name is treated as unset, so no caption or receipt row is produced for it.
        val shop = a.shopName?.takeIf { it.isNotBlank() }
        val party = BankParty(
            name = netName,
            caption = shop?.let { "نقطة البيع: $it" },
            icon = Icons.Rounded.Router,
        )
        val walletBalText = sar(walletBal)
        BankMoneyFlow(
            viewModel = viewModel,
            title = topUpTitle,
            toLabel = "إلى حسابك مع",
            account = party,
            balance = if (debt > 0.004) "عليك للشبكة" to sar(debt) else "رصيدك الآن" to sar(balance),
            hint = "ينتقل المبلغ من محفظتك إلى صاحب $netName." +
                (if (debt > 0.004) " يسدد اللي عليك أولاً، والباقي يصير رصيد تشتري منه." else " ويصير رصيد تشتري منه كروتها.") +
                " في محفظتك ${walletBalText}.",
            showCashNote = false,
            cap = walletBal,
            capHint = "رصيد محفظتك ${walletBalText} فقط.",
            stepReview = "مراجعة العملية",
            cta = "تأكيد",
            buildPreviewRows = { e ->
                // The amount pays the debt first; the rest tops up the balance.
                val paid = minOf(debt, e.amount)
                val topped = e.amount - paid
                buildList {
                    // The infix to binds more loosely than +, so the account-number suffix joins
                    // the wallet label before the pair is formed.
                    add("من" to "محفظتك" + (state.session?.user?.accountNo?.let { " — حساب $it" } ?: ""))
                    // For example, debt 30 and amount 50 give a paid row of 30 and a top-up row of
                    // 20. The debt-after row then shows 0, and the wallet-after row shows the
                    // wallet balance minus 50.
                    if (paid > 0.0) add("سداد الدين" to sar(paid))
                    if (topped > 0.0) add("شحن الرصيد" to sar(topped))
                    // Optional rows are omitted when their part is zero. For example, amount 20
                    // against debt 30 pays 20, tops up nothing, and leaves 10 owed.
                    add("رصيدك بعدها" to sar(balance + topped))
                    if (debt > 0.004) add("عليك بعدها" to sar(debt - paid))
                    // The cap passed above keeps the amount within the wallet balance, so this
                    // projection is not meant to go below zero.
                    add("محفظتك بعدها" to sar(walletBal - e.amount))
                }
            },
            successTitle = "تمت العملية بنجاح",
            successHint = "إلى حسابك مع $netName",
            onClose = { showTopUp = false },
            onConfirm = { e ->
                val r = viewModel.account.posDeposit(a.id, e.amount)
                val paid = oNum(r.paidDebt)
                val topped = oNum(r.toppedUp)
                val title = when {
                    // The receipt title comes from what the server reports it applied, not from
                    // the local preview split.
                    paid > 0.0 && topped > 0.0 -> "سند سداد وشحن"
                    paid > 0.0 -> "سند سداد دين"
                    else -> "سند شحن رصيد"
                }
                val doc = BankDoc(
                    kind = title,
                    number = r.number ?: "—",
                    amount = e.amount,
                    rows = buildList {
                        // A missing receipt number shows a dash in both the header and this row.
                        add("رقم السند" to (r.number ?: "—"))
                        addAll(nowRows())
                        add("نوع العملية" to "تحويل من المحفظة لحساب الشبكة")
                        add("من" to (state.session?.user?.fullName ?: "محفظتك"))
                        state.session?.user?.accountNo?.let { add("من حساب" to it) }
                        add("إلى" to netName)
                        if (shop != null) add("نقطة البيع" to shop)
                        if (paid > 0.0) add("سداد الدين" to sar(paid))
                        if (topped > 0.0) add("شحن الرصيد" to sar(topped))
                        // Balance and remaining debt come from the deposit response, so the
                        // receipt reflects the server's figures even when they differ from the
                        // preview.
                        add("رصيدك بعدها" to sar(oNum(r.balance)))
                        if (oNum(r.debt) > 0.004) add("الباقي عليك" to sar(oNum(r.debt)))
                    },
                    issuer = "حساب نقطة البيع",
                )
                doc
            },
            onDone = {
                showTopUp = false
                viewModel.refreshPosNetwork()
                viewModel.refreshWalletQuietly()
            },
        )
    }
}

/** The shop-name row on the network screen: shows the name printed on the
 *  customer receipt (or a prompt when unset); tapping it opens the rename dialog. */
@Composable
internal fun ShopNameRow(name: String?, onClick: () -> Unit) {
    // The muted colour is used for the caption, and the name or prompt uses a stronger colour.
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    IshaarCard(Modifier.fillMaxWidth().clickable(onClick = onClick), radius = 18.dp, contentPadding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("اسم محلك على إيصال الزبون", color = muted, fontSize = 12.sp)
                // A null or blank name shows the prompt in the primary colour, which marks the row
                // as something still to set.
                Text(
                    text = name?.takeIf { it.isNotBlank() } ?: "لم تحدده بعد — اضغط لإضافته",
                    color = if (name.isNullOrBlank()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text("تعديل", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** One POS tile — outlined, bright title + muted subtitle. */
@Composable
internal fun PosTile(title: String, subtitle: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first so it can size the tile. The clip, background and border
    // then share the same 20dp rounded shape.
    Column(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(androidx.compose.material3.MaterialTheme.colorScheme.surface)
            .border(1.dp, androidx.compose.material3.MaterialTheme.colorScheme.outline.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
            .clickable { onClick() }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The gradient icon chip sits above the text, spaced 10dp apart by the column arrangement.
        GradientIconChip(icon, size = 44.dp)
        Column {
            // Title and subtitle are capped at one and two lines, so long text cannot make tiles
            // of different heights.
            androidx.compose.material3.Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            androidx.compose.material3.Text(
                subtitle,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f),
                fontSize = 12.sp,
                maxLines = 2,
            )
        }
    }
}
