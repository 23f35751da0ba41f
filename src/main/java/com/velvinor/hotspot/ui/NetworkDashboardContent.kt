/* Placeholder until the owner console area brings the dashboard body: shows its title only. */
package com.velvinor.hotspot.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import com.velvinor.hotspot.ui.screens.PlaceholderScreen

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
    PlaceholderScreen("لوحة الشبكة")
}
