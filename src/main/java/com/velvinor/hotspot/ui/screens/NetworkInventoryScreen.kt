/*
 * Shows state.inventory for a network. The three totals appear as equal-width KPIs, and each
 * package gets a card with its remaining, sold and total counts, its sold value and a stock bar. A
 * local sending flag is raised on tap and passed with the view model to sendStockNotice, which
 * runs in a coroutine tied to this screen. The button stays disabled while the flag is up, and
 * lowering it is left to that call. The send button shows whether or not a report has loaded.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.owner.OCard
import com.velvinor.hotspot.ui.screens.owner.OGold
import com.velvinor.hotspot.ui.screens.owner.OKpi
import com.velvinor.hotspot.ui.screens.owner.OStockBar
import com.velvinor.hotspot.ui.screens.owner.oCount
import com.velvinor.hotspot.ui.screens.owner.oMoney
import com.velvinor.hotspot.ui.screens.owner.sendStockNotice
import kotlinx.coroutines.launch

/** The network's inventory report ([AuthUiState.inventory]): each package's cards, sold and left, and the stock report sent. */
@Composable
fun NetworkInventoryScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // This scope is cancelled when the screen leaves composition, which also cancels a send still
    // in progress.
    val scope = rememberCoroutineScope()
    // The flag uses plain remember, not rememberSaveable, so it starts false again after the
    // activity is recreated.
    val sending = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DetailTopBar("مخزون الكروت") { viewModel.goBack() }
        val report = state.inventory
        // With no report, the text shows loading while inventoryLoading is true, and otherwise
        // says there is no report.
        if (report == null) {
            Text(if (state.inventoryLoading) "جاري التحميل…" else "لا يوجد تقرير.")
        } else {
            Text(report.networkName, fontWeight = FontWeight.ExtraBold)
            // Equal weights split the row into three KPI boxes of the same width.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OKpi("المتبقي", oCount(report.totals.remaining), modifier = Modifier.weight(1f))
                OKpi("المباع", oCount(report.totals.sold), modifier = Modifier.weight(1f))
                OKpi("الإجمالي", oCount(report.totals.total), modifier = Modifier.weight(1f))
            }
            report.items.forEach { row ->
                OCard {
                    Text(row.name, fontWeight = FontWeight.ExtraBold)
                    Text("المتبقي ${oCount(row.remaining)} من ${oCount(row.total)}")
                    // The sold value is followed by the row's currency code as it is, unlike the
                    // marketplace screens, which map it through currencyName.
                    Text("المباع ${oCount(row.sold)} بقيمة ${oMoney(row.soldValue)} ${row.currency} · السعر ${oMoney(row.salePrice)}")
                    // The bar is drawn from remaining, total and sold, in OGold.
                    OStockBar(row.remaining, row.total, row.sold, OGold)
                }
            }
        }
        // The flag is set synchronously before the launch, so the next composition already
        // disables the button and a quick second tap cannot start another send.
        Button(onClick = {
            sending.value = true
            scope.launch { sendStockNotice(viewModel, sending) }
        }, enabled = !sending.value, modifier = Modifier.fillMaxWidth()) { Text("أرسل تقرير المخزون") }
    }
}
