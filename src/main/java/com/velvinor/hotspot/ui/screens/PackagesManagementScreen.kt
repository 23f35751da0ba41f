/*
 * Gives the packages body a screen of its own, with a top bar whose back action opens the network
 * dashboard. The screen owns the per-package stock map and a version counter. Each bump of the
 * counter reloads both the package list and the stock, and the body bumps it through its changed
 * callback after a stock-affecting action.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.data.model.OwnerStockPackage
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/** The packages on a screen of their own (after the router is linked): the console's packages body. */
@Composable
fun PackagesManagementScreen(
    state: AuthUiState,
    config: AppConfig,
    viewModel: AuthViewModel,
    onImportText: () -> Unit,
    onImportExcel: () -> Unit,
    onImportPdf: () -> Unit,
    onExportText: (String) -> Unit,
    onExportExcel: (String) -> Unit,
) {
    // Empty until the first stock load succeeds. While it is empty, no package shows a low-stock
    // mark or its own threshold.
    val stock = remember { mutableStateOf<Map<String, OwnerStockPackage>>(emptyMap()) }
    val version = remember { mutableStateOf(0) }
    // Keyed on version, so the effect runs on first composition and again at every bump. A new key
    // cancels a load still running and starts over.
    LaunchedEffect(version.value) {
        viewModel.loadAdminPackages()
        // A thrown error leaves the previous map in place. associateBy keeps the last package when
        // ids repeat.
        runCatching { viewModel.account.ownerStock() }.onSuccess { ownerStock -> stock.value = ownerStock.packages.associateBy { it.id } }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Box(Modifier.padding(16.dp)) { DetailTopBar("إدارة الباقات") { viewModel.openNetworkDashboard() } }
        // The changed callback only increments version, and that increment is what restarts the
        // effect above.
        PackagesManagementBody(state, viewModel, stock.value, { version.value++ }, onImportText, onImportExcel, onImportPdf, onExportText, onExportExcel)
    }
}
