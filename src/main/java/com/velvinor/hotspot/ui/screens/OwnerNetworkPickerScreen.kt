/*
 * Shows the owner's networks from AuthUiState as a scrolling column of cards under a header that
 * carries their count, through one private list shared by two screens. The picker passes a tapped
 * option's slug to pickOwnerNetwork. The management screen passes it to switchOwnerNetwork, loads
 * the options itself if none are held yet, and highlights the card whose slug matches the
 * session's network. The list reads its options and loading flag from state on every
 * recomposition, so it redraws as the view model updates them.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.data.model.OwnerNetworkOption
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.owner.OwnerStepHeader
import com.velvinor.hotspot.ui.screens.owner.DoneGreen

/** An owner of several networks picks the one to sign in to. */
@Composable
fun OwnerNetworkPickerScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // Passes null as the current slug, because this screen has no session network to highlight.
    OwnerNetworkList(state, "اختر شبكتك", "رقمك صاحب أكثر من شبكة. اختر الشبكة اللي تبي تدخل لوحتها.", Icons.Rounded.Wifi, null) {
        viewModel.pickOwnerNetwork(it.networkSlug)
    }
}

/** The owner's networks, the active one marked; another one becomes the active network. */
@Composable
fun NetworkManagementScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // Keyed on Unit, so this runs once each time the screen enters composition. It loads only when
    // no options are held, so a list the picker already filled is shown without a reload.
    LaunchedEffect(Unit) { if (state.ownerNetworkOptions.isEmpty()) viewModel.openNetworkManagement() }
    // The session's slug marks the current network. With no session it is null.
    OwnerNetworkList(state, "شبكاتي", "الشبكة الحالية عليها علامة. اختر غيرها للتبديل.", Icons.Rounded.SwapHoriz, state.session?.networkSlug) {
        viewModel.switchOwnerNetwork(it.networkSlug)
    }
}

/**
 * Each option becomes one card, in list order. An option whose slug equals currentSlug gets a
 * brand-tinted background, a stronger border and a "current" label. A tap hands the whole option
 * to onPick, and the caller decides which slug call to make.
 */
@Composable
private fun OwnerNetworkList(
    state: AuthUiState,
    title: String,
    subtitle: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    currentSlug: String?,
    onPick: (OwnerNetworkOption) -> Unit,
) {
    val brand = MaterialTheme.colorScheme.primary
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(top = 30.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The header gets the number of options, so it matches the number of cards below it.
            OwnerStepHeader(state.ownerNetworkOptions.size, title, subtitle, icon)
            state.ownerNetworkOptions.forEach { option ->
                val current = option.networkSlug == currentSlug
                // Taps are ignored while state.isLoading is true, so a tap during a pending
                // request does nothing.
                Surface(
                    Modifier.fillMaxWidth().clickable(enabled = !state.isLoading) { onPick(option) },
                    shape = RoundedCornerShape(16.dp),
                    color = if (current) brand.copy(alpha = 0.10f) else MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, if (current) brand.copy(alpha = 0.55f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)),
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Text(option.networkName, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // Nulls are dropped, and the line is skipped when both names are missing.
                        // With one name it shows alone. With both it reads as "governorate ·
                        // district".
                        listOfNotNull(option.governorateName, option.districtName).takeIf { it.isNotEmpty() }?.let {
                            Text(it.joinToString(" · "), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                        }
                        // The router status is green when linked and uses the theme's error colour
                        // when not.
                        Text(
                            if (option.routerLinked) "الراوتر مربوط" else "الراوتر غير مربوط",
                            fontSize = 12.sp,
                            color = if (option.routerLinked) DoneGreen else MaterialTheme.colorScheme.error,
                        )
                        if (current) Text("الشبكة الحالية", fontSize = 12.sp, color = brand, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
