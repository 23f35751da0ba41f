/*
 * Takes the six-digit code for registration or password recovery and sends it through verifyOtp.
 * The field is keyed on state.verificationId. It may start filled from otpDeliveryTarget, which
 * also supplies the WhatsApp number and message. Both the button and the keyboard's Done action
 * verify the code. The resend link reads state.resendAfterSeconds on each recomposition and stays
 * disabled while it is above zero.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.OtpMode

/**
 * The code sent to the phone, for registering ([OtpMode.Register]) or recovering a password
 * ([OtpMode.ForgotPassword]). Sending it again waits out the server's resendAfterSeconds, which the
 * view model counts down and the link shows. Where the server asks for the code through WhatsApp, the code is filled in and a
 * link opens WhatsApp with the message ready.
 */
@Composable
fun OtpScreen(mode: OtpMode, state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    val context = LocalContext.current
    // Keyed on verificationId, so a new verification resets the field. It starts with
    // otpDeliveryTarget's code when there is one, otherwise empty.
    var code by rememberSaveable(state.verificationId) { mutableStateOf(state.otpDeliveryTarget?.code.orEmpty()) }
    val wait = state.resendAfterSeconds
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AuthHero(title = "رمز التحقق", subtitle = "أدخل الرمز المكوّن من 6 أرقام", onBack = viewModel::goBack)
        AuthSheet {
            // The code is the second step, index 1, of whichever list the mode picks.
            AuthSteps(if (mode == OtpMode.Register) REGISTER_STEPS else RECOVERY_STEPS, current = 1)
            Spacer(Modifier.height(20.dp))
            LoginMessage(state.error, state.notice, AuthViolet)
            AuthDoneLabel("الرمز مرسل إلى \u2066${toYemenLocalPhone(state.phone)}\u2069")
            Spacer(Modifier.height(16.dp))
            AuthFormField(
                value = code,
                onValueChange = { typed -> code = typed.filter { it.isDigit() }.take(6) },
                label = "رمز التحقق",
                placeholder = "••••••",
                keyboardType = KeyboardType.NumberPassword,
                leadingIcon = { LockGlyph(AuthViolet) },
                imeAction = ImeAction.Done,
                autofillTypes = listOf(AutofillType.SmsOtpCode),
                onDone = { viewModel.verifyOtp(mode, code) },
            )
            Spacer(Modifier.height(18.dp))
            PremiumLoginButton(state.isLoading, AuthViolet, AuthAzure, onClick = { viewModel.verifyOtp(mode, code) }, text = "تحقق")
            state.otpDeliveryTarget?.let { delivery ->
                AuthLink("افتح واتساب وأرسل الرسالة") {
                    // Uri.encode escapes the message for the query string. The number is inserted
                    // as given.
                    val url = "https://wa.me/${delivery.number}?text=" + Uri.encode(delivery.text)
                    // runCatching keeps the tap from crashing the app when no activity can open
                    // the link.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
            }
            // With wait at 30, the link shows the countdown and is disabled. At 0 it enables,
            // unless a request is loading.
            AuthLink(
                if (wait > 0) "إعادة الإرسال بعد $wait ثانية" else "إعادة إرسال الرمز",
                enabled = wait <= 0 && !state.isLoading,
                onClick = { viewModel.resendOtp(mode) },
            )
        }
    }
}
