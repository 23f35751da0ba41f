/*
 * Walks the user through a PIN change as a chain of dialogs: account password, then OTP
 * verification, then a new PIN, then its confirmation. Which dialog is drawn depends on one
 * remembered step index. The password call returns an OtpStart. Verification runs through
 * tryVerify, which stores the reset token and moves to the PIN steps. The confirmation sends that
 * token with the PIN. A busy flag disables buttons while a request runs, and a shared error string
 * holds the latest message. Small helpers supply button contents, error wording and a tinted note
 * card.
 */
package com.velvinor.hotspot.ui.screens.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.OtpStart
import com.velvinor.hotspot.data.model.OtpWhatsApp
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.keepVisibleWhenTyping
import kotlinx.coroutines.launch

/**
 * Container colour for the WhatsApp launch button; its content is drawn in white.
 */
private val WaGreen = Color(0xFF1FAF5A)

/**
 * The label changes once a WhatsApp activity has started, so a later tap reads as opening it
 * again.
 */
@Composable
private fun SendButtonContent(opened: Boolean) {
    if (opened) {
        Text("افتح واتساب مرة ثانية")
    } else {
        Text("افتح واتساب")
    }
}

/**
 * Shows only the code string; the caller forces left-to-right direction around it so the code
 * keeps its character order inside the right-to-left row.
 */
@Composable
private fun WhatsAppLabel(wa: OtpWhatsApp) {
    Text(wa.code)
}

/**
 * The server message is used only when the error is an ApiException with a non-blank message. Any
 * other throwable, or a message of only spaces, gives the fallback.
 */
private fun errorText(e: Throwable, fallback: String): String =
    (e as? ApiException)?.message?.takeIf { it.isNotBlank() } ?: fallback

/**
 * While busy, an 18dp spinner takes the place of the label.
 */
@Composable
private fun ConfirmButtonContent(busy: Boolean) {
    if (busy) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text("متابعة")
    }
}

/**
 * PIN change flow. Even with an open session the user is verified in two
 * steps: first the account password, then an OTP (WhatsApp or a typed code).
 * The OTP verify returns a single-use reset token that the set-pin call
 * consumes.
 */
@Composable
fun PinChangeFlow(viewModel: AuthViewModel, onClose: () -> Unit, onDone: () -> Unit) {
    // Coroutines started from the dialogs run in this composition-bound scope and are cancelled if
    // the flow leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // May be null when there is no session or user; it is passed straight to weakPinReason.
    val phone = viewModel.state.session?.user?.phone
    var step by remember { mutableStateOf(0) } // 0 pw1, 1 otp, 2 pin1, 3 pin2
    var currentPw by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // One error slot serves every step; typing, a successful request or a new verify failure
    // overwrites it.
    var error by remember { mutableStateOf<String?>(null) }
    var otp by remember { mutableStateOf<OtpStart?>(null) }
    // The typed OTP; it is emptied each time a new OtpStart arrives.
    var code by remember { mutableStateOf("") }
    var resetToken by remember { mutableStateOf<String?>(null) } // single-use

    /** One smart-verify attempt. Returns true once the flow can advance;
     *  ignores "OTP_PENDING" (message not arrived yet). */
    suspend fun tryVerify(st: OtpStart, code: String): Boolean {
        // Any failure makes this attempt return false. Only codes other than OTP_PENDING set the
        // error, so background polling stays quiet while the message is still on its way, but a
        // rejected code is shown.
        val result = runCatching { viewModel.account.pinResetVerify(st.verificationId, code) }
        result.exceptionOrNull()?.let { e ->
            if ((e as? ApiException)?.code != "OTP_PENDING") error = errorText(e, "رمز التحقق غير صحيح.")
            return false
        }
        // Step 2 is set only here, after the token is stored, so the later PIN steps run with a
        // token from a successful verify.
        resetToken = result.getOrThrow().resetToken
        step = 2
        return true
    }

    // Exactly one dialog is composed per step; values above 3 fall into the confirmation branch.
    when (step) {
        0 -> {
            // A dismiss from outside the dialog is ignored while the password request is running.
            AlertDialog(
                onDismissRequest = { if (!busy) onClose() },
                title = { Text("تغيير الرمز") },
                text = {
                    Column {
                        Text(
                            "للحماية نتأكد منك بخطوتين: كلمة مرور حسابك، وبعدها رمز تحقق عبر واتساب.",
                            lineHeight = 21.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Input is capped at 64 characters, and editing clears the previous error.
                        OutlinedTextField(
                            value = currentPw,
                            onValueChange = { currentPw = it.take(64); error = null },
                            singleLine = true,
                            label = { Text("كلمة المرور") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            isError = error != null,
                            supportingText = error?.let { { SupportingErrorText(it) } },
                            modifier = Modifier.keepVisibleWhenTyping().fillMaxWidth(),
                        )
                    }
                },
                confirmButton = {
                    Button(
                        enabled = !busy && currentPw.length >= 4,
                        onClick = {
                            busy = true
                            scope.launch {
                                // The password is sent to request an OTP; the returned OtpStart
                                // decides between the WhatsApp and typed-code dialogs.
                                runCatching {
                                    viewModel.account.pinResetRequest(currentPw)
                                }.onSuccess { st ->
                                    otp = st
                                    // Code and error are cleared before the step changes, so the
                                    // OTP dialog opens empty.
                                    code = ""
                                    error = null
                                    step = 1
                                }.onFailure { e ->
                                    error = errorText(e, "تعذر إرسال رمز التحقق — حاول لاحقاً.")
                                }
                                // Runs after either outcome, so the button re-enables on failure
                                // too.
                                busy = false
                            }
                        },
                    ) { ConfirmButtonContent(busy) }
                },
                dismissButton = {
                    TextButton(onClick = onClose, enabled = !busy) { Text("إلغاء") }
                },
            )
        }
        1 -> {
            // Without an OtpStart, nothing is drawn for this step.
            val st = otp ?: return
            // A null WhatsApp payload selects the manual code-entry dialog below.
            val wa = st.whatsApp()
            if (wa != null) {
                // Remembered only inside this branch; it changes the polling interval and the
                // button label.
                var opened by remember { mutableStateOf(false) }
                // Poll the verification in the background (slower until WhatsApp
                // has been opened) and stop as soon as the code verifies.
                androidx.compose.runtime.LaunchedEffect(st.verificationId) {
                    // Timing: the first check comes 1.5 s after the effect starts, then every 4 s
                    // until WhatsApp has been opened, and every 2.5 s after that. Keying on
                    // verificationId restarts the loop for a new request.
                    kotlinx.coroutines.delay(1500)
                    // The loop stops when the step leaves 1 or when tryVerify succeeds, which has
                    // already moved the step to 2.
                    while (step == 1 && !tryVerify(st, wa.code)) {
                        kotlinx.coroutines.delay(if (opened) 2500 else 4000)
                    }
                }
                // There is no confirm button: this dialog advances only through polling, and
                // dismissing it is not gated on busy.
                AlertDialog(
                    onDismissRequest = onClose,
                    title = { Text("تحقق عبر واتساب") },
                    text = {
                        Column {
                            Text(
                                "اضغط الزر، يفتح واتساب والرسالة جاهزة. أرسلها بدون تعديل وارجع هنا، بنكمّل لحالنا.",
                                lineHeight = 21.sp,
                            )
                            Spacer(Modifier.height(12.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("الرمز", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                                Spacer(Modifier.width(10.dp))
                                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                                    WhatsAppLabel(wa)
                                }
                            }
                            // Shows errors from failed verify attempts that were not OTP_PENDING.
                            error?.let { Text(it, color = Color(0xFFE5395F), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
                            Spacer(Modifier.height(14.dp))
                            Button(
                                onClick = {
                                    val url = "https://wa.me/${wa.number}?text=" + Uri.encode(wa.text)
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    val started = listOf("com.whatsapp", "com.whatsapp.w4b", null).any { pkg ->
                                        runCatching {
                                            // Each attempt copies the base intent and tries
                                            // com.whatsapp, then com.whatsapp.w4b, then no
                                            // package, so any app that handles the link can open
                                            // it. The any call stops at the first startActivity
                                            // that does not throw.
                                            val target = Intent(intent).apply { if (pkg != null) setPackage(pkg) }
                                            ctx.startActivity(target)
                                        }.isSuccess
                                    }
                                    if (started) { opened = true }
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = WaGreen, contentColor = Color.White),
                                shape = RoundedCornerShape(14.dp),
                                modifier = Modifier.fillMaxWidth().height(52.dp),
                            ) { SendButtonContent(opened) }
                            Spacer(Modifier.height(10.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The spinner shows that the background polling above is running.
                                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    "ننتظر رسالتك…",
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    },
                    confirmButton = {},
                    dismissButton = { TextButton(onClick = onClose) { Text("إلغاء") } },
                )
            } else {
                // Fallback when no WhatsApp payload exists: the user types the received code.
                AlertDialog(
                    onDismissRequest = { if (!busy) onClose() },
                    title = { Text("رمز التحقق") },
                    text = {
                        Column {
                            Text("أرسلنا رمز تحقق على رقمك. اكتبه هنا.", lineHeight = 21.sp)
                            Spacer(Modifier.height(12.dp))
                            // Non-digits are dropped and input stops at 6 digits, while the button
                            // needs at least 4. For example, pasting "12-34 56" gives "123456".
                            OutlinedTextField(
                                value = code,
                                onValueChange = { code = it.filter(Char::isDigit).take(6); error = null },
                                singleLine = true,
                                label = { Text("الرمز") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                                isError = error != null,
                                supportingText = error?.let { { SupportingErrorText(it) } },
                                modifier = Modifier.keepVisibleWhenTyping().fillMaxWidth(),
                            )
                        }
                    },
                    confirmButton = {
                        Button(
                            enabled = !busy && code.length >= 4,
                            onClick = {
                                busy = true
                                scope.launch { tryVerify(st, code); busy = false }
                            },
                        ) { Text("تحقق") }
                    },
                    dismissButton = {
                        TextButton(onClick = onClose, enabled = !busy) { Text("إلغاء") }
                    },
                )
            }
        }
        // PinPadDialog hands over the entered pin and a done callback. The callback takes a
        // message to reject the entry, or null to accept it.
        2 -> PinPadDialog(
            "اختر رمز جديد",
            "4 أرقام تحفظها. لا تستخدم أرقام متسلسلة أو متكررة.",
            onClose,
        ) { pin, done ->
            val reason = weakPinReason(pin, phone)
            // A weak PIN, judged with the phone number, is rejected and the flow stays on this
            // step.
            if (reason != null) {
                done(reason)
            } else {
                // Kept so the confirmation step can compare against it; done(null) is called
                // before the step advances.
                newPin = pin
                done(null)
                step = 3
            }
        }
        else -> PinPadDialog(
            "أكّد الرمز",
            "اكتب نفس الرمز مرة ثانية",
            onClose,
        ) { pin, done ->
            if (pin != newPin) {
                // On mismatch the stored PIN is cleared and the user picks a new one from step 2.
                done("الرمزين مو متطابقين. ابدأ من جديد.")
                newPin = ""
                step = 2
            } else {
                // The pad's done callback is called only after the network call finishes, with
                // either null or an error message.
                scope.launch {
                    runCatching {
                        // resetToken is filled by tryVerify before step 2 is ever shown.
                        viewModel.account.pinReset(resetToken!!, pin)
                        // The token is cleared only after pinReset returns without throwing. Any
                        // other failure keeps it, so the user can retry the confirmation.
                        resetToken = null // consume — single-use
                    }.onSuccess {
                        // Success first releases the pad, then hands control back through onDone.
                        done(null)
                        onDone()
                    }.onFailure { e ->
                        // Token invalid/used: start over from password.
                        if ((e as? ApiException)?.code == "INVALID_RESET_TOKEN") {
                            // Clearing the token and returning to step 0 makes the user redo the
                            // password and OTP to get a fresh token.
                            resetToken = null
                            step = 0
                        }
                        // For errors that are not ApiException, the fallback is the exception's
                        // toString, which shows its class name and message.
                        done(errorText(e, e.toString()))
                    }
                }
            }
        }
    }
}

/**
 * Wraps the error as a composable for the text fields' supportingText slot.
 */
@Composable
private fun SupportingErrorText(text: String) = Text(text)

/**
 * Draws full-width text on a rounded card tinted with the given colour at 10 % alpha, with 14dp
 * padding.
 */
@Composable
fun SoftNote(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(color.copy(alpha = 0.10f))
            .padding(14.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
}
