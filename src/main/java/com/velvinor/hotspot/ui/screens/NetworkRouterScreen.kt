/*
 * Shows whether the router is reachable and how RADIUS is set up, and saves a new RADIUS secret
 * and port. Status is fetched straight from viewModel.account inside a LaunchedEffect keyed on a
 * version counter. A successful save bumps the counter, which fetches the status again and
 * refreshes the port field. Failures of either call go to viewModel.showError, while cancellations
 * are rethrown.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.data.model.RouterStatusResult
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.owner.DoneGreen
import com.velvinor.hotspot.ui.screens.owner.OCard
import com.velvinor.hotspot.ui.screens.owner.ORed
import com.velvinor.hotspot.ui.screens.settings.apiText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** The network's router: whether the platform reaches it, the RADIUS secret it shares, another router. */
@Composable
fun NetworkRouterScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<RouterStatusResult?>(null) }
    val secret = remember { mutableStateOf("") }
    // A default shown until the first status arrives. A successful load replaces it with the
    // router's radiusPort.
    val port = remember { mutableStateOf("1812") }
    // Bumping this value restarts the LaunchedEffect below, which is the only way the status is
    // fetched again.
    val version = remember { mutableStateOf(0) }
    LaunchedEffect(version.value) {
        runCatching { viewModel.account.routerStatus() }
            .onSuccess { status.value = it; port.value = it.radiusPort.toString() }
            .onFailure { if (it is CancellationException) throw it; viewModel.showError(it.apiText("تعذر قراءة حالة الراوتر.")) }
    }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DetailTopBar("ربط الميكروتيك") { viewModel.goBack() }
        val router = status.value
        OCard {
            // Status stays null after a failed load, so the card keeps its loading line.
            if (router == null) Text("جاري قراءة الراوتر…") else {
                Text(router.name ?: "الراوتر", fontWeight = FontWeight.ExtraBold)
                Text(if (router.online) "متصل" else "غير متصل", color = if (router.online) DoneGreen else ORed)
                router.lastError?.let { Text(it, color = ORed) }
                Text(if (router.radiusConfigured) "الراديوس مضبوط على المنفذ ${router.radiusPort}" else "الراديوس غير مضبوط")
            }
        }
        OCard {
            Text("الراديوس", fontWeight = FontWeight.ExtraBold)
            // The secret is trimmed on every keystroke, so leading or trailing spaces never reach
            // setRadius.
            OutlinedTextField(secret.value, { secret.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text("كلمة سر الراديوس") }, singleLine = true)
            // Only digits are kept, five at most, so "18a12" becomes "1812". Five digits always
            // fit in an Int, so toIntOrNull cannot overflow.
            OutlinedTextField(port.value, { port.value = it.filter(Char::isDigit).take(5) }, Modifier.fillMaxWidth(), label = { Text("المنفذ") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Button(onClick = {
                scope.launch {
                    // An empty port field passes null to setRadius.
                    runCatching { viewModel.account.setRadius(secret.value, port.value.toIntOrNull()) }
                        .onSuccess { viewModel.showSuccess("تم حفظ إعدادات الراديوس."); version.value++ }
                        .onFailure { if (it is CancellationException) throw it; viewModel.showError(it.apiText("تعذر حفظ الراديوس.")) }
                }
            }, enabled = secret.value.isNotBlank()) { Text("حفظ الراديوس") }
        }
        TextButton(onClick = { viewModel.addAnotherRouter() }) { Text("إضافة راوتر آخر") }
    }
}
