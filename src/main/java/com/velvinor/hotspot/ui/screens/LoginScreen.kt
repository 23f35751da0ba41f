package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.velvinor.hotspot.auth.AuthInputValidator
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.security.DeviceAuth
import com.velvinor.hotspot.security.PasswordVault
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/** Sign-in with phone and password: the hero above, the form docked under it. */
@Composable
fun LoginScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    val context = LocalContext.current
    val phone = rememberSaveable { mutableStateOf(toYemenLocalPhone(state.phone)) }
    val password = rememberSaveable { mutableStateOf("") }
    // Fingerprint sign-in is offered once a signed-in password was kept on this device.
    val savedPhone = remember { PasswordVault.savedPhone(context) }
    val content = LoginScreenContent(
        state = state,
        brand = AuthViolet,
        blue = AuthAzure,
        teal = AuthMint,
        ink = MaterialTheme.colorScheme.onSurface,
        muted = MaterialTheme.colorScheme.onSurfaceVariant,
        viewModel = viewModel,
        savedPhone = savedPhone,
        phone = phone,
        phoneAutofilled = rememberSaveable { mutableStateOf(false) },
        password = password,
        passwordVisible = rememberSaveable { mutableStateOf(false) },
        passwordAutofilled = rememberSaveable { mutableStateOf(false) },
        biometricReady = savedPhone != null,
        context = context,
    )
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AuthHero(title = "تسجيل الدخول", subtitle = "أهلاً بك في ${config.appName}")
        AuthSheet { with(content) { LoginScreenContent() } }
    }
}

/** Checks the fields by the app's rules, then signs in; a broken rule is shown instead. */
internal fun submitLogin(viewModel: AuthViewModel, phone: MutableState<String>, password: MutableState<String>) {
    val problem = AuthInputValidator.phoneError(phone.value)
        ?: if (password.value.isEmpty()) "أدخل كلمة المرور." else null
    if (problem != null) viewModel.showError(problem) else viewModel.login(phone.value, password.value)
}

/**
 * Fingerprint sign-in: once the device confirms the user (fingerprint or screen lock), signs in
 * with the pair kept in [PasswordVault]. A number typed in the field must be the kept one.
 */
internal fun signInWithFingerprint(context: Context, viewModel: AuthViewModel, phone: MutableState<String>) {
    val savedPhone = PasswordVault.savedPhone(context) ?: return
    val typed = toYemenLocalPhone(phone.value).removePrefix("0")
    if (typed.isNotEmpty() && typed != toYemenLocalPhone(savedPhone).removePrefix("0")) {
        viewModel.showError("البصمة مفعّلة لحساب \u2066${toYemenLocalPhone(savedPhone)}\u2069 فقط. سجّل الدخول بكلمة المرور.")
        return
    }
    DeviceAuth.unlock(context) {
        val password = PasswordVault.password(context)
        if (password == null) {
            viewModel.showError("تعذر قراءة كلمة المرور المحفوظة. سجّل الدخول بكلمة المرور.")
        } else {
            phone.value = toYemenLocalPhone(savedPhone)
            viewModel.login(savedPhone, password)
        }
    }
}

/** A typed phone in its local form: digits only, without the country code 967 (a leading 0 stays). */
internal fun toYemenLocalPhone(value: String): String =
    value.filter { it.isDigit() }.removePrefix("00").removePrefix("967").take(10)
