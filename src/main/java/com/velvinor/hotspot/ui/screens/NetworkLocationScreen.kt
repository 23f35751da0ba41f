/*
 * Shows the network's saved location and lets the owner change it. On entry the view model is
 * asked to load the location, and the summary card, the shared pickers and the areas field all
 * read the same AuthUiState. Typed areas stay in local state until Save splits them into a list
 * for saveNetworkLocation. The button stays off until a governorate id is selected.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.owner.OCard

/**
 * The network's location: the saved governorate, district and coverage areas, changed through the
 * shared pickers and a comma-separated list of areas.
 */
@Composable
fun NetworkLocationScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // Null means the field has not been edited yet. Until then it mirrors state.coverageAreas, so
    // areas that arrive after the load still show in it.
    val areas = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadNetworkLocation() }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DetailTopBar("موقع الشبكة") { viewModel.goBack() }
        OCard {
            Text("الموقع المحفوظ", fontWeight = FontWeight.ExtraBold)
            // A blank governorate shows the placeholder even if a district is set. Otherwise blank
            // parts are dropped, so governorate "A" with district "" shows just "A".
            Text(
                if (state.networkGovernorateName.isBlank()) "لم يُحدد الموقع بعد"
                else listOf(state.networkGovernorateName, state.networkDistrictName).filter { it.isNotBlank() }.joinToString(" · "),
            )
            if (state.coverageAreas.isNotEmpty()) Text("المناطق: " + state.coverageAreas.joinToString("، "))
        }
        GovernorateDistrictPickers(state, viewModel)
        OutlinedTextField(
            areas.value ?: state.coverageAreas.joinToString("، "), { areas.value = it }, Modifier.fillMaxWidth(),
            label = { Text("المناطق اللي تغطيها (افصل بينها بفاصلة)") },
        )
        // Both the ASCII comma and the Arabic comma split the text, pieces are trimmed and empty
        // ones dropped, so "x، y,, z " saves ["x", "y", "z"]. An untouched field re-saves the
        // current list.
        Button(onClick = {
            val typed = (areas.value ?: state.coverageAreas.joinToString("، ")).split(',', '،').map { it.trim() }.filter { it.isNotEmpty() }
            viewModel.saveNetworkLocation(typed)
        }, enabled = state.selectedGovernorateId.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("حفظ الموقع") }
    }
}
