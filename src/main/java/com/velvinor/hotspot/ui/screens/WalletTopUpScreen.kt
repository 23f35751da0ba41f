package com.velvinor.hotspot.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import kotlinx.coroutines.launch

/**
 * Topping up the wallet with a bank receipt, in four steps: the account transferred to, the
 * receipt (picked here, or shared in from the bank's app; read by the server), the amount and
 * depositor, and the review that sends the request.
 */
@Composable
fun WalletTopUpScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A receipt shared in skips to its step: the transfer is already done.
    val step = remember { mutableStateOf(if (state.sharedReceipt != null) 1 else 0) }
    val topupNudge = remember { mutableStateOf(0) }
    val receiptUri = remember { mutableStateOf<Uri?>(null) }
    val pickedBytes = remember { mutableStateOf<ByteArray?>(null) }
    val pickedName = remember { mutableStateOf<String?>(null) }
    val pickedMime = remember { mutableStateOf<String?>(null) }
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
    val brand = bankViolet
    LaunchedEffect(Unit) { viewModel.loadPaymentMethods() }
    LaunchedEffect(state.sharedReceipt) {
        state.sharedReceipt?.let { r -> r.bytes()?.let { viewModel.readReceipt(it, r.fileName, r.mimeType) } }
    }
    val back: () -> Unit = { if (step.value > 0) step.value -= 1 else viewModel.goBack() }
    BackHandler(onBack = back)
    val pickReceipt = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            loadPickedReceipt(viewModel, uri, context, pickedBytes, pickedName, pickedMime, receiptUri)
            pickedBytes.value?.let { viewModel.readReceipt(it, pickedName.value, pickedMime.value) }
        }
    }
    val chosen = state.selectedPaymentMethod
    val content = WalletTopUpStepContent(
        { WalletTopUpMethodSection(state, muted, viewModel, brand) },
        chosen, muted, state, brand, pickReceipt, viewModel, receiptUri, step, topupNudge,
    )
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        BankHeader("شحن الرصيد", onBack = back)
        BankSheet {
            BankSteps(listOf("التحويل", "السند", "المبلغ", "المراجعة"), step.value)
            Spacer(Modifier.height(18.dp))
            AnimatedContent(step.value, label = "topup-step") { target -> content.invoke(this, target) }
            Spacer(Modifier.height(20.dp))
            val label = when (step.value) {
                0 -> "حوّلت، التالي"
                3 -> "إرسال الطلب"
                else -> "التالي"
            }
            PremiumActionButton(label, state.topupSubmitting, enabled = step.value != 0 || chosen?.isWhatsapp == false) {
                when (step.value) {
                    0 -> step.value = 1
                    1 -> if (pickedBytes.value == null && state.sharedReceipt == null) {
                        viewModel.showError("أرفق سند التحويل أولاً.")
                    } else step.value = 2
                    2 -> if (state.topupAmount.isBlank() || state.topupDepositorName.isBlank()) {
                        topupNudge.value += 1
                    } else step.value = 3
                    else -> {
                        val shared = state.sharedReceipt
                        val bytes = pickedBytes.value ?: shared?.bytes()
                        if (bytes == null) viewModel.showError("تعذر قراءة السند. أرفقه مرة ثانية.")
                        else viewModel.submitTopup(
                            bytes,
                            if (pickedBytes.value != null) pickedName.value else shared?.fileName,
                            if (pickedBytes.value != null) pickedMime.value else shared?.mimeType,
                        )
                    }
                }
            }
            if (step.value > 0) TextButton(onClick = back, Modifier.fillMaxWidth()) { Text("رجوع") }
        }
    }
}
