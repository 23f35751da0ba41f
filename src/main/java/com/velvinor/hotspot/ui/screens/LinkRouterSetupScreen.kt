/*
 * Links a router to the platform. The same flow serves the owner's main router in onboarding and
 * every router added after it. LinkRouterSetupScreen and AddRouterScreen differ only in the header
 * and the done content they pass to RouterLinkSetup. RouterLinkSetup chooses its face from state
 * alone: done content when routerSetupDone is set, step progress while routerSetupSteps is
 * non-empty, otherwise RouterAccountForm. The form checks its fields locally and calls
 * installRouter. From then on the view model's steps drive the screen, and resetRouterSetup is the
 * way back after a run ends.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTextField
import com.velvinor.hotspot.ui.screens.owner.OwnerPrimaryButton
import com.velvinor.hotspot.ui.screens.owner.OwnerStepHeader
import com.velvinor.hotspot.ui.screens.owner.PayoutAccountError

/** Onboarding step 3: the main router's address and account, the linking steps, then the done card. */
@Composable
fun LinkRouterSetupScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    val brand = MaterialTheme.colorScheme.primary
    // Fixed as step 3 of onboarding; the done card comes from RouterSetupDone with the theme's
    // primary colour.
    RouterLinkSetup(
        state, viewModel,
        header = {
            OwnerStepHeader(3, "اربط الراوتر الرئيسي", "اكتب عنوان الراوتر وحساب الإدارة فيه، والباقي علينا.", Icons.Rounded.Router)
        },
        done = { RouterSetupDone(viewModel, brand, state) },
    )
}

/** Another router after the main one: the same steps, then what is left to do on it. */
@Composable
fun AddRouterScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    val clipboard = LocalClipboardManager.current
    val text = MaterialTheme.colorScheme.onBackground
    // The step number and texts follow state.routerIndex. When done, a notice from state replaces
    // the default line. The user can start another router with addAnotherRouter or leave for the
    // dashboard with finishRouterSetup(false).
    RouterLinkSetup(
        state, viewModel,
        header = {
            OwnerStepHeader(state.routerIndex, "إضافة راوتر", "الراوتر رقم ${state.routerIndex} في شبكتك.", Icons.Rounded.Router)
        },
        done = {
            DoneLine("الراوتر رقم ${state.routerIndex} مربوط بالمنصة", true)
            RouterSetupDoneContent(state.notice ?: "ملف التعريف على بوابته، والراوتر جاهز للبيع.", text, state, clipboard).Content()
            Spacer(Modifier.height(12.dp))
            OwnerPrimaryButton("إضافة راوتر آخر") { viewModel.addAnotherRouter() }
            TextButton(onClick = { viewModel.finishRouterSetup(false) }, modifier = Modifier.fillMaxWidth()) {
                Text("إلى لوحة الشبكة", color = MaterialTheme.colorScheme.primary)
            }
        },
    )
}

/**
 * The linking's three faces: the router's address and account, the steps while they run (with a
 * way back after a failed one), and [done] once every step has passed.
 */
@Composable
private fun RouterLinkSetup(
    state: AuthUiState,
    viewModel: AuthViewModel,
    header: @Composable () -> Unit,
    done: @Composable () -> Unit,
) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Scrolls so the form or a long step list stays reachable on small screens.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).padding(top = 30.dp, bottom = 36.dp)) {
            header()
            // Branch order matters: done is checked first, so it shows even if the step list is
            // still non-empty.
            when {
                state.routerSetupDone -> done()
                state.routerSetupSteps.isNotEmpty() -> {
                    // The detected portal line appears only once it is non-blank.
                    if (state.detectedPortal.isNotBlank()) {
                        Text("البوابة: ${state.detectedPortal}", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                    }
                    RouterSetupProgress(state.routerSetupSteps, MaterialTheme.colorScheme.primary)
                    // Hidden while the install runs, so the retry button appears only after a run
                    // has stopped without reaching done.
                    if (!state.installingRouter) {
                        Spacer(Modifier.height(12.dp))
                        OwnerPrimaryButton("حاول مرة ثانية") { viewModel.resetRouterSetup() }
                    }
                }
                else -> RouterAccountForm(viewModel)
            }
        }
    }
}

/** The router's address, API port and an account with full rights on it. */
@Composable
private fun RouterAccountForm(viewModel: AuthViewModel) {
    val host = rememberSaveable { mutableStateOf("") }
    // The port field starts filled as 8728 and the user field as admin; both stay editable.
    val port = rememberSaveable { mutableStateOf("8728") }
    val user = rememberSaveable { mutableStateOf("admin") }
    val password = rememberSaveable { mutableStateOf("") }
    val visible = rememberSaveable { mutableStateOf(false) }
    val problem = rememberSaveable { mutableStateOf<String?>(null) }
    // Every field edit clears the shown problem, so an error does not linger after the user
    // changes input. The host is trimmed and capped at 253 characters.
    AppTextField(host.value, { host.value = it.trim().take(253); problem.value = null }, "عنوان الراوتر", KeyboardType.Uri)
    OwnerHint("عنوان الراوتر من جهاز داخل شبكته، مثل عنوان بوابة الشبكة.")
    Spacer(Modifier.height(10.dp))
    // Only digits are kept, at most five, so "70000" can be typed here but fails the range check
    // on submit.
    AppTextField(port.value, { port.value = it.filter(Char::isDigit).take(5); problem.value = null }, "بورت API", KeyboardType.Number)
    Spacer(Modifier.height(10.dp))
    // The name is trimmed and capped at 64 characters; the password below is kept exactly as
    // typed.
    AppTextField(user.value, { user.value = it.trim().take(64); problem.value = null }, "اسم المستخدم")
    Spacer(Modifier.height(10.dp))
    // The trailing toggle flips visible, which switches between plain and masked text.
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it; problem.value = null },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("كلمة المرور") },
        singleLine = true,
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            TextButton(onClick = { visible.value = !visible.value }) { NextRouterPasswordToggleText(MaterialTheme.colorScheme.primary, visible) }
        },
    )
    problem.value?.let { PayoutAccountError(it) }
    Spacer(Modifier.height(16.dp))
    OwnerPrimaryButton("ابدأ الربط") {
        // Empty or out-of-range input gives null: "0" and "70000" fail, "8728" passes.
        val apiPort = port.value.toIntOrNull()?.takeIf { it in 1..65535 }
        // Checks run in order and only the first failure is shown: a blank host hides a bad port.
        problem.value = when {
            host.value.isBlank() -> "اكتب عنوان الراوتر."
            apiPort == null -> "بورت API غير صحيح."
            user.value.isBlank() -> "اكتب اسم مستخدم الراوتر."
            else -> null
        }
        // apiPort is tested again so it is known non-null for the call; the password may be empty.
        if (problem.value == null && apiPort != null) viewModel.installRouter(host.value, apiPort, user.value, password.value)
    }
}
