package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.data.model.PayoutAccount
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTextField
import kotlinx.coroutines.launch

/** Onboarding step 2: the bank account the month's earnings go to; saving leads on to the router. */
@Composable
fun OwnerPayoutStepScreen(state: AuthUiState, viewModel: AuthViewModel) {
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(top = 30.dp, bottom = 36.dp)) {
            OwnerStepHeader(2, "حساب استلام الأرباح", "حدد الحساب اللي تبي تنحول عليه أرباحك آخر الشهر.", Icons.Rounded.AccountBalance)
            PayoutAccountForm(null, loading = busy.value, error = error.value.ifBlank { null }, buttonText = "حفظ ومتابعة") { bank, number, name ->
                busy.value = true
                error.value = ""
                scope.launch { PayoutAccountSaver(viewModel, bank, number, name, error, busy).save() }
            }
            TextButton(onClick = viewModel::openMikrotikIntro, modifier = Modifier.fillMaxWidth()) {
                Text("لاحقاً", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
            }
        }
    }
}

/**
 * The payout account's fields (bank, account number, holder's name), filled from [current], and
 * the button that hands them to [onSave] once none is blank.
 */
@Composable
internal fun PayoutAccountForm(
    current: PayoutAccount?,
    loading: Boolean,
    error: String?,
    buttonText: String,
    onSave: (String, String, String) -> Unit,
) {
    val bank = rememberSaveable(current) { mutableStateOf(current?.bankName.orEmpty()) }
    val number = rememberSaveable(current) { mutableStateOf(current?.accountNumber.orEmpty()) }
    val name = rememberSaveable(current) { mutableStateOf(current?.accountName.orEmpty()) }
    val missing = remember { mutableStateOf(false) }
    AppTextField(bank.value, { bank.value = it.take(60); missing.value = false }, "اسم البنك أو الصرافة")
    Spacer(Modifier.height(10.dp))
    AppTextField(number.value, { number.value = it.filter { c -> c.isLetterOrDigit() }.take(34); missing.value = false }, "رقم الحساب")
    Spacer(Modifier.height(10.dp))
    AppTextField(name.value, { name.value = it.take(60); missing.value = false }, "اسم صاحب الحساب")
    (if (missing.value) "املأ البنك ورقم الحساب واسم صاحبه." else error)?.let { PayoutAccountError(it) }
    Spacer(Modifier.height(16.dp))
    OwnerPrimaryButton(if (loading) "جارٍ الحفظ…" else buttonText) {
        if (loading) return@OwnerPrimaryButton
        if (listOf(bank, number, name).any { it.value.isBlank() }) missing.value = true
        else onSave(bank.value, number.value, name.value)
    }
}
