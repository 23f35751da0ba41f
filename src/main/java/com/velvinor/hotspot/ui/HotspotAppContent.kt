package com.velvinor.hotspot.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.security.AppSettings
import com.velvinor.hotspot.security.DeviceAuth
import com.velvinor.hotspot.ui.screens.settings.PaymentGateHost
import com.velvinor.hotspot.ui.screens.settings.UpdateHost
import com.velvinor.hotspot.ui.theme.LocalReducedMotion

/** The launchers that save freshly generated cards as a text or Excel file. */
class GeneratedCardExportLaunchers(
    val saveText: ManagedActivityResultLauncher<String, Uri?>,
    val saveExcel: ManagedActivityResultLauncher<String, Uri?>,
)

/** The launchers that save a network's exported cards as a text or Excel file. */
class NetworkCardExportLaunchers(
    val saveText: ManagedActivityResultLauncher<String, Uri?>,
    val saveExcel: ManagedActivityResultLauncher<String, Uri?>,
)

/**
 * The app's frame: the lock screen while locked, otherwise the current screen with its
 * transition, the error and success dialogs, and system back.
 */
@Composable
internal fun HotspotAppContent(
    state: AuthUiState,
    viewModel: AuthViewModel,
    settings: AppSettings,
    locked: Boolean,
    onLockedChange: (Boolean) -> Unit,
    onBackgroundedAtChange: (Long) -> Unit,
    config: AppConfig,
    textFilePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    xlsxPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pdfPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    cardExportLaunchers: GeneratedCardExportLaunchers,
    isDarkTheme: Boolean,
    onToggleTheme: () -> Unit,
    networkCardExportLaunchers: NetworkCardExportLaunchers,
) {
    if (locked && settings.appLock) {
        AppLockScreen(onUnlocked = { onLockedChange(false); onBackgroundedAtChange(0L) })
        return
    }
    // Each screen is stamped when first shown, so going to a lower stamp animates as going back.
    val stamps = remember { HashMap<AuthScreen, Int>() }
    stamps.getOrPut(state.screen) { stamps.size }
    val reduced = LocalReducedMotion.current
    // Back leaves nothing behind the first screens: there the system closes the app.
    BackHandler(enabled = state.screen !in ROOT_SCREENS) { viewModel.goBack() }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        AnimatedContent(
            targetState = state.screen,
            transitionSpec = { screenTransition(initialState, targetState, stamps, reduced) },
            label = "screen",
        ) { screen ->
            AuthScreenContent(
                screen = screen,
                state = state,
                config = config,
                viewModel = viewModel,
                textPickerLauncher = textFilePicker,
                xlsxPickerLauncher = xlsxPicker,
                pdfPickerLauncher = pdfPicker,
                saveTextLauncher = cardExportLaunchers.saveText,
                saveExcelLauncher = cardExportLaunchers.saveExcel,
                darkMode = isDarkTheme,
                toggleTheme = onToggleTheme,
            )
        }
    }
    // A network's cards are ready to export: the user picks the file type.
    state.networkCardExport?.let { export ->
        val stem = "كروت-${export.networkName}"
        AlertDialog(
            onDismissRequest = { viewModel.onNetworkCardExportFailed("أُلغي التصدير.") },
            title = { Text("تصدير ${export.cards.size} كرت") },
            confirmButton = {
                Button(onClick = { networkCardExportLaunchers.saveExcel.launch("$stem.xlsx") }) { Text("ملف إكسل") }
            },
            dismissButton = {
                TextButton(onClick = { networkCardExportLaunchers.saveText.launch("$stem.txt") }) { Text("ملف نصي") }
            },
        )
    }
    // Payments anywhere in the app ask for the PIN through this one host.
    PaymentGateHost(viewModel)
    // Past the splash, the app looks for a newer release and shows the update sheet.
    UpdateHost(ready = state.screen != AuthScreen.Splash)
    // While the link dialog is open it shows the error itself.
    AppErrorDialog(state.error.takeUnless { state.showLinkPrompt }) { viewModel.dismissError() }
    AppSuccessDialog(state.successMessage) { viewModel.dismissSuccess() }
}

/** Screens with nothing behind them. */
private val ROOT_SCREENS = setOf(AuthScreen.Splash, AuthScreen.Login, AuthScreen.Home)

/** Shown while the app is locked; the device's own lock (biometric or PIN) opens it. */
@Composable
private fun AppLockScreen(onUnlocked: () -> Unit) {
    val context = LocalContext.current
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text("التطبيق مقفل", style = MaterialTheme.typography.titleLarge)
            Button(onClick = { DeviceAuth.unlock(context, onUnlocked) }) { Text("فتح القفل") }
        }
    }
}
