/*
 * Collects a phone number and a password and hands them to the view model's owner login. Both
 * fields are kept through rememberSaveable, so a configuration change keeps what was typed.
 * Loading, error and notice all come from AuthUiState.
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTextField

/** The network owner's sign-in: phone and password; the phone's networks come next. */
@Composable
fun NetworkOwnerLoginScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    val phone = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AuthHero(title = "دخول صاحب الشبكة", subtitle = "لوحة شبكتك ومبيعاتك وراوتراتك", onBack = viewModel::goBack)
        AuthSheet {
            // Shows state.error and state.notice above the fields in the violet accent.
            LoginMessage(state.error, state.notice, AuthViolet)
            // Each keystroke goes through toYemenLocalPhone and the field stores its result, so
            // what is shown and later sent is the normalized form.
            AppTextField(phone.value, { phone.value = toYemenLocalPhone(it) }, "رقم الجوال", KeyboardType.Phone)
            Spacer(Modifier.height(10.dp))
            AppTextField(password.value, { password.value = it }, "كلمة المرور", KeyboardType.Password)
            Spacer(Modifier.height(18.dp))
            // The button gets state.isLoading. Both values are sent as they stand, with no check
            // on this screen.
            PremiumLoginButton(
                state.isLoading, AuthViolet, AuthAzure,
                onClick = { viewModel.loginNetworkOwner(phone.value, password.value) },
                text = "دخول",
            )
        }
    }
}
