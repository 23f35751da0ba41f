/*
 * Shows the user's current hotspot card with its usage figures, then every earlier linked card
 * grouped by network, with unlinking behind a confirmation dialog. All figures come from
 * AuthUiState, and every action (back, refresh, unlink) goes to the view model. The only local
 * state is the card waiting for confirmation: setting it opens the dialog, and every way out of
 * the dialog clears it. Unlink buttons turn off while any removal is in progress.
 */
package com.velvinor.hotspot.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.data.model.HotspotCardSummary
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/** The current card in full, the cards linked before, network by network, and unlinking. */
@Composable
fun CardDetailsScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // The system back gesture does the same as the arrow button in the header.
    BackHandler { viewModel.goBack() }
    // One muted color is used for all secondary text on this screen.
    val muted = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f)
    // Is null while no dialog is open; otherwise it holds the card to unlink, which may be the
    // current card or one from the history.
    var confirmUnlink by remember { mutableStateOf<HotspotCardSummary?>(null) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { viewModel.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع") }
            Text("تفاصيل الكرت", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        val card = state.currentCard
        // Without a current card, a message takes the card's place, but the history below is still
        // shown.
        if (card == null) {
            Text("لا يوجد كرت حالي مربوط بحسابك.", color = muted)
        } else {
            // The network name comes from the history group marked as the current network, then
            // from the app config's name, then from an empty string.
            val networkName = state.cardHistory.firstOrNull { it.isCurrentNetwork }?.networkName ?: state.appConfig?.networkName.orEmpty()
            val snapshot = CardDetailsSnapshot.from(card, networkName)
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("كرت ${card.username}", fontWeight = FontWeight.Bold)
                    Text("${snapshot.remainingData} متبقي", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    CardRemainingPanelTotalText(snapshot, muted)
                    // Passes progress as a lambda, so it is read when the bar draws.
                    LinearProgressIndicator(progress = { snapshot.progress }, modifier = Modifier.fillMaxWidth())
                    DetailLine("المستهلك", snapshot.usedData)
                    DetailLine("الوقت المتبقي", snapshot.remainingDays)
                    DetailLine("الحالة", snapshot.status)
                    DetailLine("بدأ في", snapshot.startedAt)
                    DetailLine("ينتهي في", snapshot.expiresAt)
                    DetailLine("الشبكة", snapshot.networkName)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Turns off while a refresh is running, so taps cannot send overlapping
                        // refreshes.
                        Button(onClick = { viewModel.refreshCurrentCard() }, enabled = !state.cardDetailsRefreshing) { Text("تحديث الرصيد") }
                        // Turns off while any card is being removed, not just this one.
                        OutlinedButton(onClick = { confirmUnlink = card }, enabled = state.removingCardId == null) { Text("فك ربط الكرت") }
                    }
                }
            }
        }
        Text("سجل كروتي", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // Loading replaces only the empty-history message; the history loop below still runs, so
        // cards already loaded stay listed during a reload.
        if (state.cardHistoryLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        else if (state.cardHistory.isEmpty()) Text("لا توجد كروت سابقة.", color = muted)
        state.cardHistory.forEach { network ->
            Text(network.networkName, color = muted, fontWeight = FontWeight.Bold)
            // Each past card gets its own snapshot to supply its remaining, total and status text.
            network.cards.forEach { past ->
                val snapshot = CardsScreenSnapshot.from(past)
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The " · الحالي" mark is added only to the entry flagged as current.
                            Text("كرت ${past.username}" + if (past.isCurrent) " · الحالي" else "", fontWeight = FontWeight.Bold)
                            Text("${snapshot.remainingData} من ${snapshot.totalData} · ${snapshot.status}", color = muted)
                        }
                        // Uses the same confirmation as the current card's button, with this
                        // history card as the target.
                        TextButton(onClick = { confirmUnlink = past }, enabled = state.removingCardId == null) { Text("فك الربط") }
                    }
                }
            }
        }
    }
    // Is shown only while a target is set.
    confirmUnlink?.let { target ->
        AlertDialog(
            onDismissRequest = { confirmUnlink = null },
            title = { Text("فك ربط الكرت ${target.username}؟") },
            text = { Text("لن يظهر الكرت في حسابك ولن تصلك تنبيهاته.") },
            confirmButton = { Button(onClick = { confirmUnlink = null; viewModel.unlinkCard(target.id) }) { Text("فك الربط") } },
            dismissButton = { TextButton(onClick = { confirmUnlink = null }) { Text("إلغاء") } },
        )
    }
}

/**
 * Builds one label and value row in the current card's details.
 */
@Composable
private fun DetailLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // The label takes all remaining width through its weight, which pushes the value to the
        // row's far end.
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f))
        Text(value, fontWeight = FontWeight.Medium)
    }
}
