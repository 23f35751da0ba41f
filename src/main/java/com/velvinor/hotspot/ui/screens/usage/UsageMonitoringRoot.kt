/* Placeholder until the usage-monitoring area brings this screen: shows its title only. */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.runtime.Composable
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.PlaceholderScreen

@Composable
fun UsageMonitoringRoot(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    PlaceholderScreen("مراقبة الاستهلاك")
}
