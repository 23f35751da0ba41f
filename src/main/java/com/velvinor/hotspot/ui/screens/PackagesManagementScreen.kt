/* Placeholder until the packages area brings this screen: shows its title only. */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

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
    PlaceholderScreen("إدارة الباقات")
}
