/*
 * Renders the form for linking a PPPoE subscription: a username field, a masked password field, an
 * optional error line and a submit button. Field values, the error and the in-progress flag all
 * come from AuthUiState, and every edit or tap goes back through AuthViewModel, so the composable
 * keeps no input state of its own beyond scroll position. The back gesture and the top bar both
 * return to the customer hub. Submitting calls linkPppoeAccount, and the screen then depends on
 * the view model to flip pppoeLinking and to fill in error.
 */
package com.velvinor.hotspot.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.config.AppConfig
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.keepVisibleWhenTyping

/** يربط طرفٌ حسابهُ اشتراكَ إنترنتٍ منزلي (PPPoE). */
@Composable
fun PppoeLinkScreen(state: AuthUiState, config: AppConfig, viewModel: AuthViewModel) {
    // Colors are read from the theme on each composition, so the screen follows whatever color
    // scheme is active.
    val brand = MaterialTheme.colorScheme.primary
    val text = MaterialTheme.colorScheme.onBackground
    // Secondary text uses the main text color at 60% alpha instead of a separate theme color.
    val muted = text.copy(alpha = 0.60f)

    // Intercepts system back and routes it to the same destination as the top bar's arrow, so the
    // two exits behave the same.
    BackHandler { viewModel.openCustomerHub() }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The padding modifiers come after verticalScroll, so they pad the scrolled content rather
        // than the viewport, and the 48dp bottom gap scrolls with the form.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(top = 20.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DetailTopBar("إضافة اشتراك منزلي") { viewModel.openCustomerHub() }

            Spacer(Modifier.height(28.dp))
            // A circular badge tinted with the brand color at 10% alpha sits behind the router
            // icon.
            Surface(
                modifier = Modifier.padding(bottom = 18.dp),
                shape = CircleShape,
                color = brand.copy(alpha = 0.10f)
            ) {
                // A null contentDescription marks the icon as decorative, because the text below
                // carries the meaning.
                Icon(
                    Icons.Rounded.Router,
                    contentDescription = null,
                    tint = brand,
                    modifier = Modifier.padding(18.dp)
                )
            }

            Text(
                text = "اربط اشتراك الإنترنت المنزلي (PPPoE) بحسابك لمتابعة الباقة والتنبيهات، " +
                    "دون الحاجة لتسجيل الدخول من صفحة الشبكة في كل مرة.",
                modifier = Modifier.fillMaxWidth(),
                color = muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Start,
                lineHeight = 22.sp
            )

            Spacer(Modifier.height(28.dp))

            Text(
                text = "اسم المستخدم",
                modifier = Modifier.fillMaxWidth(),
                color = text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Start
            )
            Spacer(Modifier.height(8.dp))
            // The field is controlled: it shows state.pppoeUsername and sends each keystroke to
            // setPppoeUsername, so the text changes only when the view model updates the state.
            OutlinedTextField(
                value = state.pppoeUsername,
                onValueChange = viewModel::setPppoeUsername,
                modifier = Modifier.keepVisibleWhenTyping().fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = brand)
            )

            Spacer(Modifier.height(18.dp))

            Text(
                text = "كلمة المرور",
                modifier = Modifier.fillMaxWidth(),
                color = text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Start
            )
            Spacer(Modifier.height(8.dp))
            // Same controlled pattern as the username field, but the characters are masked and the
            // keyboard is the password type.
            OutlinedTextField(
                value = state.pppoePassword,
                onValueChange = viewModel::setPppoePassword,
                modifier = Modifier.keepVisibleWhenTyping().fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = brand)
            )

            // The error block, including its spacer, is composed only when state.error is
            // non-null, so no empty gap is left when there is no error.
            state.error?.let { err ->
                Spacer(Modifier.height(14.dp))
                Text(
                    err,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Start
                )
            }

            Spacer(Modifier.height(26.dp))
            // While pppoeLinking is true the button is disabled, which blocks repeated taps from
            // sending a second link request.
            Button(
                onClick = viewModel::linkPppoeAccount,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = !state.pppoeLinking,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brand)
            ) {
                // The label is swapped for a 22dp white spinner during linking, small enough to
                // fit inside the 54dp button.
                if (state.pppoeLinking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.5.dp
                    )
                } else {
                    Text("ربط الاشتراك", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
