/*
 * Gates payment actions behind a four-digit personal PIN. guardPayment only records a request in
 * PaymentGate.pending. PaymentGateHost reads that request and asks the server whether the user has
 * a PIN. It then shows the PIN creation flow, the forgotten-PIN flow or PinPadDialog. PinPadDialog
 * collects digits and passes the full PIN to an onSubmit callback, which answers through onResult
 * with an error text or null. PinSetupDialog uses the same pad for each of its steps and screens
 * new PINs with weakPinReason. In PaymentGateHost the action runs only after the server reports
 * the PIN as valid.
 */
package com.velvinor.hotspot.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.composables.icons.lucide.Delete
import com.composables.icons.lucide.KeyRound
import com.composables.icons.lucide.LockKeyhole
import com.composables.icons.lucide.Lucide
import com.velvinor.hotspot.data.network.ApiException
import com.velvinor.hotspot.security.AppSettings
import com.velvinor.hotspot.security.PaymentAuth
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.keepVisibleWhenTyping
import kotlinx.coroutines.launch

/**
 * Nothing is shown or run here. The new request replaces any earlier pending one without calling
 * that one's onCancel. PaymentGateHost later invokes action or onCancel.
 */
fun guardPayment(
    context: Context,
    onError: (String) -> Unit,
    title: String = "تأكيد العملية",
    detail: String? = null,
    onCancel: () -> Unit = {},
    action: () -> Unit,
) {
    // Every payment is gated behind the PIN pad shown by PaymentGateHost.
    PaymentGate.pending = PaymentGate.Request(title, detail, onCancel, action)
}

// Server message if present, else the fallback.
private fun apiText(e: Throwable, fallback: String): String {
    // Only an ApiException supplies a message; any other throwable, or a null or blank message,
    // yields the fallback.
    val m = (e as? ApiException)?.message
    return if (!m.isNullOrBlank()) m else fallback
}

// Reject obvious PINs: all digits the same, ascending or descending runs,
// or the last 4 digits of the user's phone.
fun weakPinReason(pin: String, phone: String?): String? {
    // Only exact four-character PINs are judged. Any other length returns null, which means no
    // objection.
    if (pin.length != 4) return null
    // Turns each character into its digit value by subtracting the code of '0'. The pad only ever
    // supplies '0' to '9'.
    val d = pin.map { it - '0' }
    val allSame = d.all { it == d[0] }
    // Each digit must be one more than the digit before it. For example, 1234 counts as ascending,
    // but 7890 does not, because 0 is not 9 + 1. desc mirrors this, as in 4321.
    val asc = d.indices.drop(1).all { d[it] == d[it - 1] + 1 }
    val desc = d.indices.drop(1).all { d[it] == d[it - 1] - 1 }
    // Non-digits are stripped from the phone before the last four are taken. A null phone gives an
    // empty tail, which never equals a four-digit PIN.
    val tail = (phone ?: "").filter { it.isDigit() }.takeLast(4)
    // Every rule returns the same warning text; null means the PIN is acceptable.
    return if (allSame || asc || desc || pin == tail)
        "الرمز سهل التخمين. تجنب الأرقام المتكررة أو المتسلسلة أو آخر أرقام جوالك."
    else null
}

// Shows the pending payment request. If the user has no PIN yet, a "create your
// PIN" path is shown first. Mount once at the app root so it works from anywhere.
// While an inner host is active (innerHosts > 0), the root host stands down.
@Composable
fun PaymentGateHost(viewModel: AuthViewModel, inner: Boolean = false) {
    if (!inner && PaymentGate.innerHosts > 0) return
    // Nothing is drawn while there is no request.
    val pending = PaymentGate.pending ?: return
    val scope = rememberCoroutineScope()
    val forgotFlow = remember { mutableStateOf(false) }
    // Does the user have a personal PIN at all? null = still checking.
    val hasPin = remember(pending) { mutableStateOf<Boolean?>(null) }
    // Keyed on the request, so each new request asks the server again and starts from null. A
    // failed lookup counts as having a PIN, which sends the user to the pad instead of the
    // creation flow.
    LaunchedEffect(pending) {
        hasPin.value = runCatching { viewModel.account.pinStatus().hasPin }.getOrDefault(true)
    }

    val status = hasPin.value ?: return  // brief invisible moment while we ask

    // Closing setup drops the request and runs its onCancel, so the payment is cancelled. On
    // success, launchPinSetup runs in the background and its failures are ignored. hasPin becomes
    // true at once, so the pad for the same request appears without waiting.
    if (!status) {
        // No PIN yet: create one first, then the PIN pad is shown.
        PinSetupDialog(viewModel, PinSetupMode.Create,
            onClose = { PaymentGate.pending = null; pending.onCancel() },
            onDone = {
                AppSettings.updatePaymentAuth(PaymentAuth.Pin) // getting a PIN implies PIN 2FA
                scope.launch { runCatching { launchPinSetup(viewModel) } }
                hasPin.value = true
            })
        return
    }

    // The forgot flow replaces the pad while the request stays pending. Closing or finishing it
    // returns to the same pad.
    if (forgotFlow.value) {
        PinChangeFlow(viewModel, onClose = { forgotFlow.value = false },
            onDone = { forgotFlow.value = false })
        return
    }

    PinPadDialog(
        title = pending.title,
        subtitle = pending.detail ?: "أدخل رمزك الشخصي",
        onCancel = { PaymentGate.pending = null; pending.onCancel() },
        onForgot = { forgotFlow.value = true },
        onSubmit = { pin, onResult ->
            scope.launch {
                // The result map must hold valid == true. Any other value gives the fixed
                // wrong-PIN text. A thrown error uses the server message when one is present.
                val err = runCatching { viewModel.account.verifyPin(pin)["valid"] == true }
                    .fold(onSuccess = { ok -> if (ok) null else "رمز غير صحيح" },
                          onFailure = { apiText(it, "رمز غير صحيح") })
                // onResult runs first so the pad's busy flag is released. The request is cleared
                // before action() runs, so a new guardPayment call made inside the action is not
                // wiped out.
                onResult(err)
                if (err == null) { PaymentGate.pending = null; pending.action() }
            }
        },
    )
}

// Styled PIN pad. Stays open on a wrong PIN and shows an inline error, so the
// user can retry or cancel.
@Composable
fun PinPadDialog(
    title: String,
    subtitle: String,
    onCancel: () -> Unit,
    onForgot: (() -> Unit)? = null,
    onSubmit: (pin: String, onResult: (String?) -> Unit) -> Unit,
) {
    // Entered digits, kept per pad instance and reset only on an error or by backspace.
    var pin by remember { mutableStateOf("") }
    // True from the fourth digit until onResult is called.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val accent = MaterialTheme.colorScheme.primary

    // Adds a digit; once 4 are entered, submits and waits for the result.
    fun press(c: Char) {
        // Presses are ignored during a pending check or once four digits are in.
        if (busy || pin.length >= 4) return
        error = null
        pin += c
        if (pin.length == 4) {
            // busy blocks keys, backspace, the forgot link, cancel and dismissal until onResult
            // arrives. On success the four dots stay filled. On an error the PIN is emptied for a
            // retry.
            busy = true
            onSubmit(pin) { err ->
                busy = false
                if (err != null) {
                    error = err
                    pin = ""
                }
            }
        }
    }

    // Outside taps and back close the dialog through onCancel, but only when no check is running.
    Dialog(
        onDismissRequest = { if (!busy) onCancel() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(Modifier.padding(vertical = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Box(Modifier.size(60.dp).clip(CircleShape).background(accent.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
                    Icon(Lucide.LockKeyhole, null, tint = accent, modifier = Modifier.size(26.dp))
                }
                Text(title, fontWeight = FontWeight.ExtraBold)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                    fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // One dot per position, and entered positions are drawn larger in full accent.
                    // For example, after two digits, dots 0 and 1 are filled and dots 2 and 3 stay
                    // faint.
                    repeat(4) { i ->
                        Box(Modifier.size(if (i < pin.length) 16.dp else 12.dp).clip(CircleShape)
                            .background(if (i < pin.length) accent else accent.copy(alpha = 0.2f)))
                    }
                }
                if (error != null) Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 11.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 18.dp))
                Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    listOf(listOf('1', '2', '3'), listOf('4', '5', '6'), listOf('7', '8', '9')).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                            row.forEach { d -> PadKey(d.toString()) { press(d) } }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A blank key-sized box keeps 0 under the middle column.
                        Box(Modifier.size(84.dp, 60.dp))
                        PadKey("0") { press('0') }
                        // Backspace removes the last digit and clears the error. It is disabled
                        // while busy or when nothing is entered.
                        Box(Modifier.size(84.dp, 60.dp).clip(RoundedCornerShape(20.dp))
                            .clickable(enabled = !busy && pin.isNotEmpty()) { pin = pin.dropLast(1); error = null },
                            contentAlignment = Alignment.Center) {
                            Icon(Lucide.Delete, null, modifier = Modifier.size(22.dp))
                        }
                    }
                }
                // The forgot link appears only when a handler is given. The setup steps pass null.
                if (onForgot != null) {
                    Row(Modifier.fillMaxWidth().clickable(enabled = !busy) { onForgot() }.padding(horizontal = 22.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Lucide.KeyRound, null, tint = accent, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("نسيت الرمز؟", color = accent, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Cancel is disabled while a check is running.
                TextButton(onClick = onCancel, enabled = !busy) { Text("إلغاء") }
            }
        }
    }
}

@Composable
private fun PadKey(label: String, onClick: () -> Unit) {
    // Keys are always clickable; press decides whether a tap counts.
    Box(Modifier.size(84.dp, 60.dp).clip(RoundedCornerShape(20.dp))
        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f))
        .clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(label, fontWeight = FontWeight.Bold, fontSize = 24.sp)
    }
}

// ---- Personal PIN setup (create / change / forgot) --------------------------

@Composable
fun PinSetupDialog(viewModel: AuthViewModel, mode: PinSetupMode, onClose: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Used only for the weak-PIN check. If the session or user is missing this is null, and the
    // phone rule can never match.
    val phone = viewModel.state.session?.user?.phone
    // 0 = current PIN (Change) — else password (Create/Forgot); 1 = new; 2 = confirm
    val stepState = remember { mutableStateOf(0) }
    // step is a delegate over stepState. The state object itself goes to the suspend helpers so
    // they can change the step.
    var step by stepState
    // Account password typed at the first step of Create and Forgot, passed on to submitPinSetup.
    val pw = remember { mutableStateOf("") }
    // Error text for the password field; an empty string means no error.
    val err = remember { mutableStateOf("") }
    // Passed to both helpers; the existing comment at the Change step explains why it is kept.
    val currentPin = remember { mutableStateOf("") }
    // New PIN from step 1, compared with the confirmation at step 2 and cleared on a mismatch.
    val newPin = remember { mutableStateOf("") }

    // Create and Forgot start with the account password. Continue is enabled at four or more
    // characters and only advances the step; the password is not checked here.
    if (step == 0 && mode != PinSetupMode.Change) {
        AlertDialog(
            onDismissRequest = onClose,
            confirmButton = { Button(onClick = { step = 1 }, enabled = pw.value.length >= 4) { Text("متابعة") } },
            dismissButton = { TextButton(onClick = onClose) { Text("إلغاء") } },
            title = { Text(if (mode == PinSetupMode.Forgot) "رمز شخصي جديد" else "إنشاء رمز شخصي", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(
                        if (mode == PinSetupMode.Forgot)
                            "نسيت الرمز؟ ما في مشكلة. اكتب كلمة مرور حسابك عشان نتأكد إنه أنت، وبعدها تختار رمز جديد."
                        else
                            "الرمز الشخصي 4 أرقام تطلب قبل الشراء وأي عملية مالية. أول شي اكتب كلمة مرور حسابك.",
                        lineHeight = 21.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = pw.value,
                        onValueChange = { pw.value = it.take(64); err.value = "" },
                        modifier = Modifier.keepVisibleWhenTyping().fillMaxWidth(),
                        isError = err.value.isNotEmpty(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true, label = { Text("كلمة مرور الحساب") },
                        supportingText = err.value.takeIf { it.isNotEmpty() }?.let { e -> { Text(e) } })
                    // Only Forgot mode shows the extra hint below the field.
                    if (mode == PinSetupMode.Forgot) Text(
                        "ونسيت كلمة المرور بعد؟ اخرج من الحساب واختر \"نسيت كلمة المرور؟\" ويوصلك رمز على جوالك.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp)
                }
            },
        )
        return
    }

    // Only Change mode reaches step 0 here, since the other modes returned above.
    if (step == 0) {
        // Current PIN — reuse the styled pad to verify the old PIN.
        PinPadDialog(title = "الرمز الحالي", subtitle = "أدخل رمزك الشخصي الحالي",
            onCancel = onClose, onForgot = null,
            onSubmit = { cur, onResult ->
                // The verified current PIN is kept because Change mode sends it with the new one.
                scope.launch { verifyPinForSetup(viewModel, cur, onResult, currentPin, stepState) }
            })
        return
    }

    // Step 1 = new PIN (save locally, then go to confirm). Step 2 = confirm + save.
    if (step == 1) {
        // The weak-PIN check runs synchronously, so the pad sets and clears busy within the same
        // key press. A weak PIN shows the reason and stays on step 1. For example, with a phone
        // ending in 5521, the PIN 5521 is rejected.
        PinPadDialog(title = "اختر رمز جديد",
            subtitle = "4 أرقام تحفظها. لا تستخدم تاريخ ميلادك أو أرقام متسلسلة.",
            onCancel = onClose, onForgot = null,
            onSubmit = { cand, onResult ->
                val why = weakPinReason(cand, phone)
                if (why != null) { onResult(why) } else { newPin.value = cand; onResult(null); step = 2 }
            })
        return
    }

    // Step 2 — confirm; this is the step that actually saves.
    PinPadDialog(title = "أكّد الرمز",
        subtitle = "اكتب نفس الرمز مرة ثانية",
        onCancel = onClose, onForgot = null,
        onSubmit = { cand, onResult ->
            if (cand != newPin.value) { onResult("الرمزين مو متطابقين. ابدأ من جديد."); newPin.value = ""; step = 1 }
            else scope.launch { submitPinSetup(mode, viewModel, cand, currentPin, pw, onResult, onDone, err, stepState) }
        })
}
