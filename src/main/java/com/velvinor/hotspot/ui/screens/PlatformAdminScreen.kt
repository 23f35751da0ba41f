package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.settings.PlatformTwoFactorGate

/** The platform's brand colour, the 2FA gate's gold. */
internal val AdminBrand = Color(0xFF7C5CFF)

/**
 * The platform admin console: behind the 2FA gate until this session has passed it, then the
 * section of the open tab.
 */
@Composable
fun PlatformAdminScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    LaunchedEffect(Unit) { viewModel.loadPlatform2fa() }
    if (!state.platform2fa.verified) {
        PlatformTwoFactorGate(state, viewModel)
        return
    }
    val moneyBadge = remember { mutableStateOf(0) }
    val logPreset = remember { mutableStateOf("") }
    PlatformAdminContentBody(
        section = sectionOf(state.platformTab),
        state = state,
        viewModel = viewModel,
        brand = AdminBrand,
        moneyBadge = moneyBadge,
        text = MaterialTheme.colorScheme.onBackground,
        muted = MaterialTheme.colorScheme.onSurfaceVariant,
        logPreset = logPreset,
    )
}
