package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.usage.UsageMonitoringRoot

// Thin entry point; the implementation lives in UsageMonitoringRoot in ui/screens/usage.
@Composable
fun UsageMonitoringScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) =
    UsageMonitoringRoot(state, config, viewModel)
