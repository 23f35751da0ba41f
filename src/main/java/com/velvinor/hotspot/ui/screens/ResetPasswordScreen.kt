/*
 * Last step of password recovery: two saveable text fields for the new password and its
 * confirmation. One submit lambda, shared by the keyboard's Done action and the button, passes
 * both values to viewModel.resetPassword. Any further check on the values is left to the view
 * model.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/** Recovering a password, last step: the new password twice; saving it returns to Login. */
@Composable
fun ResetPasswordScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // rememberSaveable keeps the typed text across configuration changes and state restoration.
    val password = rememberSaveable { mutableStateOf("") }
    val confirmation = rememberSaveable { mutableStateOf("") }
    // The lambda reads the values only when called, so both triggers send the latest text.
    val submit = { viewModel.resetPassword(password.value, confirmation.value) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AuthHero(title = "كلمة مرور جديدة", subtitle = "اختر كلمة مرور لحسابك في ${config.appName}", onBack = viewModel::goBack)
        AuthSheet {
            // current = 2 marks the third of the three recovery steps, since the index starts at
            // 0.
            AuthSteps(RECOVERY_STEPS, current = 2)
            Spacer(Modifier.height(20.dp))
            // Shows the error or notice left by the last attempt.
            LoginMessage(state.error, state.notice, AuthViolet)
            NewPasswordFields(password, confirmation, onDone = submit)
            Spacer(Modifier.height(18.dp))
            // The button is given state.isLoading along with the same submit lambda that the Done
            // action uses.
            PremiumLoginButton(state.isLoading, AuthViolet, AuthAzure, onClick = submit, text = "حفظ كلمة المرور")
        }
    }
}
