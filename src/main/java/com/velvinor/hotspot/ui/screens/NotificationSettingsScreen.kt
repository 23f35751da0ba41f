/*
 * Lists per-network alert switches and per-card thresholds from AuthUiState. Every change goes to
 * the view model instead of being held locally. Because the switches show the state's values, a
 * toggle appears only once the view model updates the rule. Tapping edit on a card asks the view
 * model to open the editor, and the dialog is drawn whenever state.cardAlertEditor is non-null.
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
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/** How alerts reach the user: per network (in the app, by WhatsApp), and each card's thresholds. */
@Composable
fun NotificationSettingsScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // Sends the system back gesture to the same goBack as the arrow in the header.
    BackHandler { viewModel.goBack() }
    val muted = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f)
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { viewModel.goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع") }
            Text("إعدادات الإشعارات", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        if (state.alertCardsLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The empty hint waits for loading to finish, so it does not flash before the rules
        // arrive.
        if (state.networkAlertRules.isEmpty() && !state.alertCardsLoading) {
            Text("اربط كرتاً لتضبط تنبيهات شبكته.", color = muted)
        }
        state.networkAlertRules.forEach { rule ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(rule.networkName, fontWeight = FontWeight.Bold)
                    // Named arguments send only the flag that changed, for that rule's network id.
                    SwitchLine("إشعارات التطبيق", rule.appAlertEnabled) { viewModel.setNetworkAlert(rule.networkId, appAlert = it) }
                    SwitchLine("رسائل واتساب", rule.whatsappAlertEnabled) { viewModel.setNetworkAlert(rule.networkId, whatsappAlert = it) }
                }
            }
        }
        if (state.alertCards.isNotEmpty()) Text("تنبيهات الكروت", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        state.alertCards.forEach { alert ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("كرت ${alert.username}", fontWeight = FontWeight.Bold)
                        // Integer division truncates. 52428800 bytes shows 50 MB, 1048575 bytes
                        // shows 0, and 5400 seconds shows 1 hour.
                        Text("عند بقاء ${alert.dataThresholdBytes / (1024 * 1024)} MB أو ${alert.timeThresholdSeconds / 3600} ساعة", color = muted)
                    }
                    TextButton(onClick = { viewModel.openCardAlertEditor(alert) }) { Text("تعديل") }
                }
            }
        }
    }
    // Placed after the Column so the dialog sits over the page. It goes away only when the view
    // model clears cardAlertEditor.
    state.cardAlertEditor?.let { CardAlertEditorDialog(it, viewModel) }
}

@Composable
private fun SwitchLine(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label's weight takes the free width, which pushes the switch to the end of the row.
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
