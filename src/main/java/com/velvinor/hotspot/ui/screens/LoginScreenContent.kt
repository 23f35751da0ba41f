/*
 * Renders the phone-and-password sign-in form inside a column: a message banner, two
 * autofill-aware input fields, a forgot-password link, a register shortcut shown on a matching
 * error, the submit button with an optional fingerprint button, and a register link at the bottom.
 * The holder class takes the UI state, theme colors, view model and mutable field states from its
 * caller, and the composable only reads and writes those states. Typed text flows into phone and
 * password, and autofill sets the matching flag. Both the keyboard Done action and the submit
 * button pass the same phone and password states to submitLogin. Navigation to recovery or
 * registration goes through viewModel calls.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/**
 * Receives everything the form needs as constructor values, so new state only shows up through a
 * fresh instance. The MutableState fields are shared with the caller, which sees every edit made
 * here.
 */
internal class LoginScreenContent(
    private val state: AuthUiState,
    private val brand: Color,
    private val blue: Color,
    private val teal: Color,
    private val ink: Color,
    private val muted: Color,
    private val viewModel: AuthViewModel,
    private val savedPhone: String?,
    private val phone: MutableState<String>,
    private val phoneAutofilled: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val passwordVisible: MutableState<Boolean>,
    private val passwordAutofilled: MutableState<Boolean>,
    private val biometricReady: Boolean,
    private val context: Context,
) {
/**
 * Declared as a ColumnScope extension member, so it can only be called inside a Column with this
 * class in scope, and its children stack in the caller's column.
 */
@Composable
fun ColumnScope.LoginScreenContent() {
    // Shows the current error and notice from state at the top of the form.
    LoginMessage(state.error, state.notice, brand)
    // Autofill treats the phone field as the username. onAutofill only sets phoneAutofilled, while
    // the text itself still arrives through onValueChange. Both lambdas are remembered without
    // keys, so they stay bound to the phone and phoneAutofilled objects seen on first composition.
    PremiumLoginField(
        value = phone.value,
        onValueChange = remember { { value: String -> phone.value = value } },
        label = "رقم الهاتف",
        placeholder = "اكتب رقم جوالك",
        keyboardType = KeyboardType.Phone,
        brand = brand,
        blue = blue,
        teal = teal,
        ink = ink,
        muted = muted,
        leadingIcon = {
            Icon(imageVector = Icons.Rounded.Phone, contentDescription = null, tint = brand)
        },
        imeAction = ImeAction.Next,
        autofillTypes = listOf(AutofillType.Username),
        onAutofill = remember { { phoneAutofilled.value = true } },
    )
    Spacer(Modifier.height(16.dp))
    PremiumLoginField(
        value = password.value,
        onValueChange = remember { { value: String -> password.value = value } },
        label = "كلمة المرور",
        placeholder = "اكتب كلمة المرور",
        keyboardType = KeyboardType.Password,
        brand = brand,
        blue = blue,
        teal = teal,
        ink = ink,
        muted = muted,
        leadingIcon = {
            Icon(imageVector = Icons.Rounded.Lock, contentDescription = null, tint = brand)
        },
        imeAction = ImeAction.Done,
        keyboardActions = remember(viewModel) {
            // Done submits directly, the same path as the submit button. It passes the states
            // rather than their values, so submitLogin reads the text current at the moment of the
            // press.
            KeyboardActions(onDone = { submitLogin(viewModel, phone, password) })
        },
        visualTransformation = if (passwordVisible.value) {
            // When passwordVisible is true the text is shown as typed; otherwise it is masked.
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        },
        autofillTypes = listOf(AutofillType.Password),
        onAutofill = remember { { passwordAutofilled.value = true } },
        trailingIcon = {
            IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                // The icon shows the state the tap will switch away from. While the password is
                // visible it shows VisibilityOff in the brand tint; while hidden it shows
                // Visibility in the muted tint.
                Icon(
                    imageVector = if (passwordVisible.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    contentDescription = null,
                    tint = if (passwordVisible.value) brand else muted,
                )
            }
        },
    )
    // «لست تذكر كلمة المرور» — تحت الحقل (رابط، لا زر)؛ يفتح شاشة الاسترداد.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The weighted spacer takes all free width, so the link sits at the row's end side despite
        // Arrangement.Start.
        Spacer(Modifier.weight(1f))
        Text(
            text = "نسيت كلمة المرور؟",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = remember(viewModel) { { viewModel.openForgotPassword() } })
                .padding(8.dp),
            color = brand,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    // Shortcut to creating an account when the number has none.
    if (state.error?.contains("ما له حساب") == true) {
        // Shown only while state.error contains that exact phrase, so rewording the error message
        // elsewhere removes this shortcut. The whole tinted box is the tap target.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(brand.copy(alpha = 0.12f))
                .clickable { viewModel.openRegister() }
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "هذا الرقم ما له حساب — أنشئ حساب جديد",
                color = brand,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    Spacer(Modifier.height(14.dp))
    // The submit button gets the remaining width through weight(1f). When biometricReady is true,
    // the fingerprint button is added at its own size after a 12dp gap, and the submit button
    // narrows to make room.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // isLoading is passed through so the button can reflect a request in progress.
            PremiumLoginButton(
                isLoading = state.isLoading,
                brand = brand,
                blue = blue,
                onClick = remember(viewModel) { { submitLogin(viewModel, phone, password) } },
            )
        }
        if (biometricReady) {
            Spacer(Modifier.width(12.dp))
            // selected is always true here. Fingerprint sign-in gets the context and the phone
            // state but not the password.
            FingerprintButton(
                selected = true,
                onClick = remember(context, viewModel) {
                    { signInWithFingerprint(context, viewModel, phone) }
                },
            )
        }
    }

    // Passive disclosure (no button): which account the fingerprint is enabled for.
    savedPhone?.let { biometricPhone ->
        Text(
            text = "البصمة مفعّلة لحساب \u2066${toYemenLocalPhone(biometricPhone)}\u2069",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            color = muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }

    Spacer(Modifier.height(18.dp))
    // Separates the sign-in controls from the registration link below.
    LoginDivider(muted)
    Spacer(Modifier.height(14.dp))
    // A second, always-visible entry to registration, independent of the error shortcut above;
    // both call openRegister.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(18.dp))
            .border(1.5.dp, brand.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
            .clickable(onClick = remember(viewModel) { { viewModel.openRegister() } }),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "إنشاء حساب جديد",
            color = brand,
            fontSize = 17.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
}
