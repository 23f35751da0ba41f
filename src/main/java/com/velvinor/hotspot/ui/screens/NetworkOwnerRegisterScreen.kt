/*
 * Drives the three-step owner sign-up. Every field is saveable state owned here, and the
 * MutableStates are passed down to RegisterStepContent, which edits them in place. next checks
 * only the current step, stores the first problem in pageError, and either advances or, on the
 * last step, calls registerNetworkOwner. Back moves down one step before it leaves the screen.
 * OwnerFormCard, OwnerHint and NetworkLocationSection are small layout pieces for a step's fields.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.auth.AuthInputValidator
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/** The owner's sign-up steps: who they are, the network, where it is; then the code to the phone. */
internal val OWNER_REGISTER_STEPS = listOf("بياناتك", "شبكتك", "الموقع")

/**
 * Registering a network: three steps ([RegisterStepContent]), each checked before the next; the
 * last sends the code through [AuthViewModel.registerNetworkOwner].
 */
@Composable
fun NetworkOwnerRegisterScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // Step index 0..2, matching OWNER_REGISTER_STEPS. It is saveable, so a rotation keeps the user
    // on the same page.
    val step = rememberSaveable { mutableStateOf(0) }
    val fullName = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val networkName = rememberSaveable { mutableStateOf("") }
    val networkNameEn = rememberSaveable { mutableStateOf("") }
    val enTouched = rememberSaveable { mutableStateOf(false) }
    val portalHost = rememberSaveable { mutableStateOf("") }
    // The local validation message. While set, it wins over state.error in LoginMessage.
    val pageError = rememberSaveable { mutableStateOf<String?>(null) }
    val next = {
        val problem = when (step.value) {
            0 -> AuthInputValidator.nameError(fullName.value) ?: AuthInputValidator.phoneError(phone.value)
            1 -> AuthInputValidator.networkNameError(networkName.value)
                ?: "اكتب اسم الشبكة بالإنجليزي.".takeIf { networkNameEn.value.isBlank() }
                ?: "اكتب عنوان صفحة تسجيل الدخول.".takeIf { portalHost.value.isBlank() }
            else -> "اختر محافظة الشبكة.".takeIf { state.selectedGovernorateId.isBlank() }
        }
        pageError.value = problem
        if (problem == null) {
            // Any step from 2 on submits. The governorate is not among the arguments passed.
            if (step.value < 2) step.value += 1
            else viewModel.registerNetworkOwner(phone.value, fullName.value, networkName.value, networkNameEn.value, portalHost.value)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AuthHero(
            title = "تسجيل شبكة جديدة",
            subtitle = "شبكتك في ${config.appName} بثلاث خطوات",
            onBack = { if (step.value > 0) step.value -= 1 else viewModel.goBack() },
        )
        AuthSheet {
            AuthSteps(OWNER_REGISTER_STEPS, current = step.value)
            Spacer(Modifier.height(16.dp))
            LoginMessage(pageError.value ?: state.error, state.notice, AuthViolet)
            // Keyed on the step, so a change animates between pages. The lambda renders the page
            // it is given, which during the transition can still be the old one.
            AnimatedContent(targetState = step.value, label = "ownerStep") { shown ->
                RegisterStepContent(shown, fullName, pageError, phone, networkName, enTouched, networkNameEn, portalHost, state, viewModel)
            }
            Spacer(Modifier.height(18.dp))
            PremiumLoginButton(
                state.isLoading, AuthViolet, AuthAzure, onClick = next,
                text = if (step.value < 2) "التالي" else "إرسال رمز التحقق",
            )
        }
    }
}

/** One step's card: its icon and title over the step's fields. */
@Composable
internal fun OwnerFormCard(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The icon is decorative, with a null content description; the title beside it
                // carries the meaning.
                Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/** A small line under a field saying what goes in it. */
@Composable
internal fun OwnerHint(text: String) {
    Text(
        text,
        Modifier.padding(top = 4.dp, start = 4.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

/** The network's governorate, then one of its districts; [required] says the step needs them. */
@Composable
internal fun ColumnScope.NetworkLocationSection(state: AuthUiState, viewModel: AuthViewModel, required: Boolean) {
    // Loads the governorate list once when the section enters composition, so the pickers have
    // data.
    LaunchedEffect(Unit) { viewModel.loadGovernorates() }
    GovernorateDistrictPickers(state, viewModel)
    // required changes only the hint text; no check happens here.
    OwnerHint(if (required) "مكان شبكتك يظهر لزبائنك في سوق الشبكات." else "اختياري.")
}
