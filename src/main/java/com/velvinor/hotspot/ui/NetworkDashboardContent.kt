package com.velvinor.hotspot.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvinor.hotspot.data.model.NetworkFinance
import com.velvinor.hotspot.data.model.OwnerStockPackage
import com.velvinor.hotspot.data.model.PayoutAccount
import com.velvinor.hotspot.data.model.PortalHostInfo
import com.velvinor.hotspot.ui.components.AppTopBar
import com.velvinor.hotspot.ui.screens.NetworkFinanceFigures
import com.velvinor.hotspot.ui.screens.owner.NetworkPageNavContent
import com.velvinor.hotspot.ui.screens.owner.OCard
import com.velvinor.hotspot.ui.screens.owner.OKpi
import com.velvinor.hotspot.ui.screens.owner.ResellersPage
import com.velvinor.hotspot.ui.screens.owner.OSection
import com.velvinor.hotspot.ui.screens.owner.OStockBar
import com.velvinor.hotspot.ui.screens.owner.OGold
import com.velvinor.hotspot.ui.screens.owner.OwnerAlertsPage
import com.velvinor.hotspot.ui.screens.owner.OwnerTab
import com.velvinor.hotspot.ui.screens.owner.PayoutAccountDialogContent
import com.velvinor.hotspot.ui.screens.owner.PortalHostDialogContent
import com.velvinor.hotspot.ui.screens.owner.oCount
import com.velvinor.hotspot.ui.screens.owner.oMoney
import com.velvinor.hotspot.ui.screens.owner.reloadPortalHost
import com.velvinor.hotspot.ui.screens.owner.sendStockNotice
import kotlinx.coroutines.launch

/**
 * The owner console's body for the open tab ([AuthUiState.ownerTab]): the network's figures, its
 * packages (with the file launchers for card import and export), the stock, the points of sale and the network's
 * pages.
 */
@Composable
fun NetworkDashboardContent(
    state: AuthUiState,
    viewModel: AuthViewModel,
    textPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    xlsxPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pdfPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    saveTextLauncher: ManagedActivityResultLauncher<String, Uri?>,
    saveExcelLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    val stock = remember { mutableStateOf<Map<String, OwnerStockPackage>>(emptyMap()) }
    val stockVersion = remember { mutableStateOf(0) }
    val stockError = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(state.ownerTab, stockVersion.value) {
        when (state.ownerTab) {
            OwnerTab.Home -> viewModel.loadOwnerDashboard()
            OwnerTab.Packages, OwnerTab.Stock -> {
                if (state.ownerTab == OwnerTab.Packages) viewModel.loadAdminPackages()
                stockError.value = null
                runCatching { viewModel.account.ownerStock() }.onSuccess { s -> stock.value = s.packages.associateBy { it.id } }
                    .onFailure { if (it !is kotlinx.coroutines.CancellationException) stockError.value = it.toUserFacingError("تعذر تحميل المخزون.") }
            }
            else -> Unit
        }
    }
    when (state.ownerTab) {
        OwnerTab.Home -> DashboardHome(state)
        OwnerTab.Packages -> remember(state, viewModel) {
            PackagesManagementPage(state, viewModel, textPickerLauncher, xlsxPickerLauncher, pdfPickerLauncher, saveTextLauncher, saveExcelLauncher)
        }(stock.value) { stockVersion.value++ }
        OwnerTab.Stock -> if (stockError.value != null) {
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stockError.value ?: "")
                Button(onClick = { stockVersion.value++ }, modifier = Modifier.fillMaxWidth()) { Text("إعادة المحاولة") }
            }
        } else StockPage(viewModel, stock.value.values.toList())
        OwnerTab.Resellers -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) { ResellersPage(viewModel) }
        OwnerTab.Network -> NetworkPage(viewModel)
    }
}

@Composable
private fun DashboardHome(state: AuthUiState) {
    val d = state.adminDashboard
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OSection("نظرة عامة")
        if (d == null) {
            Text("جاري التحميل…")
            return@Column
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OKpi("إجمالي المبيعات", oMoney(d.totalSales), "ريال", Modifier.weight(1f))
            OKpi("الطلبات المدفوعة", oCount(d.paidOrders), modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OKpi("الكروت المتاحة", oCount(d.availableCards), modifier = Modifier.weight(1f))
            OKpi("الكروت المباعة", oCount(d.soldCards), modifier = Modifier.weight(1f))
        }
        OKpi("الباقات", oCount(d.packageCount), modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun StockPage(viewModel: AuthViewModel, packages: List<OwnerStockPackage>) {
    val scope = rememberCoroutineScope()
    val sending = remember { mutableStateOf(false) }
    val alertsOpen = remember { mutableStateOf(false) }
    if (alertsOpen.value) return OwnerAlertsPage(viewModel) { alertsOpen.value = false }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OSection("المخزون", "تقرير الجرد") { viewModel.openNetworkInventory() }
        packages.forEach { p ->
            OCard {
                Text("${p.name}: ${oCount(p.available)} متاح من ${oCount(p.total)}")
                OStockBar(p.available, p.total, p.sold, OGold)
            }
        }
        Button(onClick = {
            sending.value = true
            scope.launch { sendStockNotice(viewModel, sending) }
        }, enabled = !sending.value, modifier = Modifier.fillMaxWidth()) { Text("أرسل تقرير المخزون") }
        OSection("التنبيهات", "إعدادات التنبيهات") { alertsOpen.value = true }
    }
}

@Composable
private fun NetworkPage(viewModel: AuthViewModel) {
    val portalOpen = remember { mutableStateOf(false) }
    val financeOpen = remember { mutableStateOf(false) }
    val payoutOpen = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        NetworkPageNavContent(viewModel, portalOpen, financeOpen, payoutOpen)
    }
    if (portalOpen.value) {
        val scope = rememberCoroutineScope()
        val loaded = remember { mutableStateOf(false) }
        val info = remember { mutableStateOf<PortalHostInfo?>(null) }
        val host = remember { mutableStateOf("") }
        val message = remember { mutableStateOf<String?>(null) }
        val error = remember { mutableStateOf<String?>(null) }
        val busy = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { reloadPortalHost(viewModel, info, loaded, host) }
        Dialog(onDismissRequest = { portalOpen.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            androidx.compose.material3.Surface(Modifier.fillMaxSize()) {
                PortalHostDialogContent(isValidPortalHost(host.value), scope, viewModel, { portalOpen.value = false }, loaded, info, host, message, error, busy)
            }
        }
    }
    // «الحسابات المالية»: the network's finance from its sales, shares and payouts, all time.
    if (financeOpen.value) {
        val finance = remember { mutableStateOf<NetworkFinance?>(null) }
        val error = remember { mutableStateOf<String?>(null) }
        LaunchedEffect(Unit) {
            val token = viewModel.accessToken ?: return@LaunchedEffect
            runCatching { viewModel.account.networkFinance(token, null, null) }
                .onSuccess { finance.value = it }.onFailure { error.value = it.toUserFacingError("تعذر تحميل الحسابات المالية.") }
        }
        Dialog(onDismissRequest = { financeOpen.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            androidx.compose.material3.Surface(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    AppTopBar("الحسابات المالية", { financeOpen.value = false })
                    finance.value?.let { NetworkFinanceFigures(it) } ?: Text(error.value ?: "جاري التحميل…")
                }
            }
        }
    }
    if (payoutOpen.value) {
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        val current = remember { mutableStateOf<PayoutAccount?>(null) }
        val loaded = remember { mutableStateOf(false) }
        val saved = remember { mutableStateOf(false) }
        val busy = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf<String?>(null) }
        LaunchedEffect(Unit) {
            runCatching { viewModel.account.payoutAccount() }.onSuccess { current.value = it }.onFailure { error.value = it.message }
            loaded.value = true
        }
        Dialog(onDismissRequest = { payoutOpen.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            androidx.compose.material3.Surface(Modifier.fillMaxSize()) {
                PayoutAccountDialogContent(viewModel, scope, context, { payoutOpen.value = false }, current, loaded, saved, busy, error)
            }
        }
    }
}
