/*
 * Renders the full-screen two-factor gate for the platform panel, picking a spinner, a password
 * step, an enrollment step or a code-entry step from the 2FA fields of AuthUiState. The
 * composables keep only their own typed text in remembered state. Every action goes to
 * AuthViewModel through startPlatform2faSetup, submitPlatform2faCode, showError and openHome. The
 * state fields platform2fa, platform2faSetup, platform2faBusy and platform2faError then decide
 * what recomposes. Once platform2faSetup is non-null while 2FA is not enabled, the gate moves from
 * the password step to the scan step, whose embedded code entry confirms the link.
 */
package com.velvinor.hotspot.ui.screens.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.keepVisibleWhenTyping

/**
 * Accent colour shared by the shield badge, the loading spinner and every GoldButton, given as an
 * ARGB literal with full alpha.
 */
private val Gold = Color(0xFF7C5CFF)

/**
 * Full-screen platform admin 2FA gate.
 * Enroll: confirm the password, add the TOTP account to an authenticator app, then confirm a code.
 * Verify: type the 6-digit code on subsequent unlocks.
 */
@Composable
fun PlatformTwoFactorGate(state: AuthUiState, model: AuthViewModel) {
    // A null platform2fa means there is no 2FA status to branch on, so the gate shows only a
    // spinner below the badge.
    val t = state.platform2fa
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // The back button calls openHome from every step, and the text typed into the child
            // composables lives only in their remembered state.
            IconButton(onClick = { model.openHome() }, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, null)
            }
        }
        Spacer(Modifier.height(18.dp))
        Box(Modifier.size(78.dp).clip(CircleShape).background(Gold.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.Shield, null, Modifier.size(40.dp), tint = Gold)
        }
        Spacer(Modifier.height(16.dp))

        // Branch order matters: enabled=false with setup=null gives the password step,
        // enabled=false with setup present gives the scan step, and enabled=true always gives code
        // entry, even if a setup object is still present.
        when {
            t == null -> {
                Spacer(Modifier.height(30.dp))
                CircularProgressIndicator(color = Gold)
            }
            !t.enabled && state.platform2faSetup == null -> EnrollPassword(state, model)
            !t.enabled -> EnrollScan(state, model)
            else -> CodeEntry(title = "رمز التحقق", description = "افتح تطبيق المصادقة (Google Authenticator) واكتب الرمز الظاهر تحت \"Velvinor\". يبقى اللوح مفتوح على هذا الجوال 12 ساعة.", state = state, model = model)
        }
    }
}

@Composable
private fun Heading(title: String, subtitle: String) {
    // Shared heading with a centred title and subtitle and a fixed 20dp gap below, used by the
    // password step and by CodeEntry when it has a title.
    Text(title, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    Spacer(Modifier.height(8.dp))
    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 23.sp)
    Spacer(Modifier.height(20.dp))
}

@Composable
private fun ErrorLine(state: AuthUiState) {
    // Nothing is drawn, not even the spacer, when the error is null, so content below shifts down
    // when an error appears.
    state.platform2faError?.let {
        Spacer(Modifier.height(10.dp))
        Text(it, color = Color(0xFFC0392B), fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun EnrollPassword(state: AuthUiState, model: AuthViewModel) {
    // The password is held only here and is passed unchanged to startPlatform2faSetup; an empty
    // field is sent as-is, with no local check.
    var password by remember { mutableStateOf("") }
    Heading(
        "احمِ لوحة المنصة",
        "لوحة المنصة تتحكم في الأرصدة والشحن والشبكات. قبل ما تفتحها لازم تربطها بتطبيق مصادقة في جوالك، عشان لو ضاع الجوال أو انسرق ما أحد يقدر يفتحها.",
    )
    OutlinedTextField(
        password, { password = it }, Modifier.keepVisibleWhenTyping().fillMaxWidth(),
        label = { Text("كلمة المرور") },
        supportingText = { Text("أدخل كلمة مرور حسابك للمتابعة") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
    ErrorLine(state)
    Spacer(Modifier.height(16.dp))
    // While platform2faBusy is true, the button is disabled and shows a spinner instead of its
    // label.
    GoldButton("متابعة", state.platform2faBusy) { model.startPlatform2faSetup(password) }
}

@Composable
private fun EnrollScan(state: AuthUiState, model: AuthViewModel) {
    // This guard keeps the screen from drawing without a setup; the gate only reaches this branch
    // when platform2faSetup is non-null.
    val setup = state.platform2faSetup ?: return
    val context = LocalContext.current
    // Records whether the last launch attempt returned without throwing.
    var launched by remember { mutableStateOf(false) }
    Heading(
        "اربط تطبيق المصادقة",
        "1) نزّل Google Authenticator إذا ما هو عندك.\n2) اضغط الزر تحت، يضيف الحساب لحاله.\n3) ارجع هنا واكتب الرمز اللي يطلع.\n\nإذا عندك حساب Velvinor قديم في تطبيق المصادقة احذفه — رموزه ما عاد تشتغل."
    )
    GoldButton("إضافة إلى تطبيق المصادقة", false) {
        // runCatching turns any throwable from startActivity, such as no app handling the otpauth
        // URL, into a failed Result, so the error path runs instead of crashing. NEW_TASK lets the
        // launch work from any Context.
        launched = runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(setup.otpauthUrl))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }.isSuccess
        if (!launched) model.showError("ما لقينا تطبيق مصادقة. نزّل Google Authenticator أو أضف المفتاح يدوياً.")
    }
    Spacer(Modifier.height(14.dp))
    // Manual key fallback + copy.
    Text("أو أضفه يدوياً بهذا المفتاح:", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    Spacer(Modifier.height(6.dp))
    // Forces left-to-right layout so the key groups keep their reading order whatever the ambient
    // layout direction is.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Text(
            setup.secret.chunked(4).joinToString(" "),
            Modifier.clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 12.dp, vertical = 8.dp),
            fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
        )
    }
    // Copies the raw secret, without the display spaces, to the clipboard as plain text labelled
    // "key".
    OutlinedButton(onClick = {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("key", setup.secret))
    }) { Text("نسخ المفتاح") }
    Spacer(Modifier.height(16.dp))
    // An empty title makes CodeEntry show the description as a small plain line instead of a full
    // Heading.
    CodeEntry(title = "", description = "اكتب الرمز من تطبيق المصادقة لتأكيد الربط:", state = state, model = model)
}

@Composable
private fun CodeEntry(title: String, description: String, state: AuthUiState, model: AuthViewModel) {
    // Pasted or typed input is reduced to at most six digits, for example "12 34-567" becomes
    // "123456".
    var code by remember { mutableStateOf("") }
    if (title.isNotEmpty()) Heading(title, description) else {
        Text(description, fontSize = 14.sp, textAlign = TextAlign.Center); Spacer(Modifier.height(10.dp))
    }
    // Left-to-right is forced so the digits and the wide letter spacing read in entry order.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        OutlinedTextField(
            code, { code = it.filter(Char::isDigit).take(6); if (code.length == 6 && !state.platform2faBusy) model.submitPlatform2faCode(code) },
            Modifier.keepVisibleWhenTyping().fillMaxWidth(0.7f), textStyle = MaterialTheme.typography.headlineSmall.copy(letterSpacing = 6.sp, textAlign = TextAlign.Center),
            placeholder = { Text("000000") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true,
        )
    }
    ErrorLine(state)
    Spacer(Modifier.height(16.dp))
    // Manual confirm sends whatever digits are present, even fewer than six.
    GoldButton("تأكيد", state.platform2faBusy) { model.submitPlatform2faCode(code) }
}

@Composable
private fun GoldButton(text: String, busy: Boolean, onClick: () -> Unit) {
    // A full-width accent button that is disabled and shows a small white spinner in place of its
    // text while busy.
    Button(onClick, Modifier.fillMaxWidth().height(54.dp), enabled = !busy, shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Color.White)) {
        if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
