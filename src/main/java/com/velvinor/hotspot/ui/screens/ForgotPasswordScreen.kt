package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/** Recovering a password, first step: the account's phone, where the code is sent. */
@Composable
fun ForgotPasswordScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    AuthPhoneStep(
        state = state,
        title = "نسيت كلمة المرور",
        subtitle = "نرسل رمز تحقق إلى رقم حسابك في ${config.appName}",
        steps = RECOVERY_STEPS,
        onBack = viewModel::goBack,
        onSubmit = viewModel::requestForgotPasswordOtp,
        footer = { AuthLink("رجوع لتسجيل الدخول", onClick = viewModel::goBack) },
    )
}
