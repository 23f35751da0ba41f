package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/**
 * Creating an account, last step: the name (optional), the password twice and where the user
 * lives (governorate, then one of its districts; both optional). Creating it signs in.
 */
@Composable
fun CreatePasswordScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    LaunchedEffect(Unit) { viewModel.loadGovernorates() }
    var fullName by rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val confirmation = rememberSaveable { mutableStateOf("") }
    val submit = { viewModel.completeRegistration(password.value, confirmation.value, fullName) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AuthHero(title = "إنشاء كلمة المرور", subtitle = "آخر خطوة لحسابك في ${config.appName}", onBack = viewModel::goBack)
        AuthSheet {
            AuthSteps(REGISTER_STEPS, current = 2)
            Spacer(Modifier.height(20.dp))
            LoginMessage(state.error, state.notice, AuthViolet)
            AuthDoneLabel("تم التحقق من رقمك \u2066${toYemenLocalPhone(state.phone)}\u2069")
            Spacer(Modifier.height(16.dp))
            AuthFormField(
                value = fullName,
                onValueChange = { fullName = it.take(60) },
                label = "الاسم الثلاثي (اختياري)",
                placeholder = "مثل: محمد أحمد سالم",
                keyboardType = KeyboardType.Text,
                leadingIcon = { CreatePasswordUserGlyph(AuthViolet)() },
                autofillTypes = listOf(AutofillType.PersonFullName),
            )
            Spacer(Modifier.height(14.dp))
            NewPasswordFields(password, confirmation, onDone = submit)
            Spacer(Modifier.height(14.dp))
            GovernorateDistrictPickers(state, viewModel)
            Spacer(Modifier.height(18.dp))
            PremiumLoginButton(state.isLoading, AuthViolet, AuthAzure, onClick = submit, text = "إنشاء الحساب")
        }
    }
}

/** The new password and its confirmation, each with its own show/hide eye. */
@Composable
internal fun ColumnScope.NewPasswordFields(
    password: MutableState<String>,
    confirmation: MutableState<String>,
    onDone: () -> Unit,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val passwordVisible = rememberSaveable { mutableStateOf(false) }
    val confirmationVisible = rememberSaveable { mutableStateOf(false) }
    AuthFormField(
        value = password.value,
        onValueChange = { password.value = it },
        label = "كلمة المرور",
        placeholder = "8 أحرف على الأقل",
        keyboardType = KeyboardType.Password,
        leadingIcon = { CreatePasswordLockGlyph(AuthViolet)() },
        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { CreatePasswordEyeToggle(muted, passwordVisible)() },
        autofillTypes = listOf(AutofillType.NewPassword),
    )
    Spacer(Modifier.height(14.dp))
    AuthFormField(
        value = confirmation.value,
        onValueChange = { confirmation.value = it },
        label = "تأكيد كلمة المرور",
        placeholder = "اكتبها مرة ثانية",
        keyboardType = KeyboardType.Password,
        leadingIcon = { CreatePasswordConfirmLockGlyph(AuthViolet)() },
        visualTransformation = if (confirmationVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { CreatePasswordConfirmEyeToggle(muted, confirmationVisible)() },
        imeAction = ImeAction.Done,
        autofillTypes = listOf(AutofillType.NewPassword),
        onDone = onDone,
    )
}

/** The governorate, then one of its districts, from the locations [state] has loaded. */
@Composable
internal fun GovernorateDistrictPickers(state: AuthUiState, viewModel: AuthViewModel) {
    LocationPickerField(
        label = "المحافظة",
        selectedName = state.selectedGovernorateName.ifBlank { null },
        enabled = state.governorates.isNotEmpty(),
        disabledHint = "جارٍ التحميل…",
        loading = state.locationLoading && state.governorates.isEmpty(),
        options = state.governorates.map { LocationOption(it.id, it.name) },
        onSelect = { viewModel.selectGovernorate(it.id, it.name) },
    )
    Spacer(Modifier.height(10.dp))
    LocationPickerField(
        label = "المديرية",
        selectedName = state.selectedDistrictName.ifBlank { null },
        enabled = state.districts.isNotEmpty(),
        disabledHint = if (state.selectedGovernorateId.isBlank()) "اختر المحافظة أولاً" else "جارٍ التحميل…",
        loading = state.locationLoading && state.selectedGovernorateId.isNotBlank(),
        options = state.districts.map { LocationOption(it.id, it.name) },
        onSelect = { viewModel.selectDistrict(it.id, it.name) },
    )
}
