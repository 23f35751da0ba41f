package com.velvinor.hotspot.ui.screens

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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/** The steps of creating an account, as [AuthSteps] shows them. */
internal val REGISTER_STEPS = listOf("رقم الجوال", "رمز التحقق", "كلمة المرور")

/** The steps of recovering a password. */
internal val RECOVERY_STEPS = listOf("رقم الجوال", "رمز التحقق", "كلمة مرور جديدة")

/** Creating an account, first step: the phone the code is sent to. */
@Composable
fun RegisterScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    AuthPhoneStep(
        state = state,
        title = "إنشاء حساب",
        subtitle = "حساب واحد لكروتك ومحفظتك في ${config.appName}",
        steps = REGISTER_STEPS,
        onBack = viewModel::goBack,
        onSubmit = viewModel::requestRegisterOtp,
        footer = {
            AuthLink("عندك حساب؟ سجّل الدخول", onClick = viewModel::goBack)
            AuthLink("صاحب شبكة؟ سجّل شبكتك", onClick = viewModel::openOwnerWelcome)
        },
    )
}

/**
 * The phone step of registering and of recovering a password: the hero, the [steps] at their
 * first, the message of the last attempt, the phone field and the button that sends the code
 * through [onSubmit] (which checks the field's rule).
 */
@Composable
internal fun AuthPhoneStep(
    state: AuthUiState,
    title: String,
    subtitle: String,
    steps: List<String>,
    onBack: () -> Unit,
    onSubmit: (String) -> Unit,
    footer: @Composable () -> Unit,
) {
    var phone by rememberSaveable { mutableStateOf(toYemenLocalPhone(state.phone)) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AuthHero(title = title, subtitle = subtitle, onBack = onBack)
        AuthSheet {
            AuthSteps(steps, current = 0)
            Spacer(Modifier.height(20.dp))
            LoginMessage(state.error, state.notice, AuthViolet)
            AuthFormField(
                value = phone,
                onValueChange = { phone = it },
                label = "رقم الجوال",
                placeholder = "مثل 771234567",
                keyboardType = KeyboardType.Phone,
                leadingIcon = { PhoneGlyph(AuthViolet) },
                imeAction = ImeAction.Done,
                autofillTypes = listOf(AutofillType.PhoneNumber),
                onDone = { onSubmit(phone) },
            )
            Spacer(Modifier.height(18.dp))
            PremiumLoginButton(state.isLoading, AuthViolet, AuthAzure, onClick = { onSubmit(phone) }, text = "إرسال رمز التحقق")
            footer()
        }
    }
}
