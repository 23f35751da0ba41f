/*
 * Renders the owner's dialog for viewing and editing the login-page address, driven entirely by
 * state holders the caller owns and passes in. A spinner shows until the loaded flag is true.
 * After that, a status banner is built from the server-side info, and an address field edits the
 * host holder. Two buttons each set busy, clear feedback and launch a suspend helper on the
 * caller's scope with those same holders. Because every value is a MutableState, writes from the
 * field or the helpers recompose this content directly.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.PortalHostInfo
import com.velvinor.hotspot.ui.AuthViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller computes valid from the current host text. The caller also supplies the scope, so the
 * launched work follows that scope's lifetime rather than this composable's.
 */
@Composable
internal fun PortalHostDialogContent(
    valid: Boolean,
    scope: CoroutineScope,
    viewModel: AuthViewModel,
    onClose: () -> Unit,
    loaded: MutableState<Boolean>,
    info: MutableState<PortalHostInfo?>,
    host: MutableState<String>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .padding(top = 24.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose, content = {
                OwnerBackInline("إلغاء")
            })
        }
        Text(
            "عنوان صفحة الدخول",
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "العنوان الذي تفتحه في المتصفح لصفحة تسجيل الدخول، مثل 172.16.0.1 أو a.net. يُكتب في ملف على الراوتر ليتعرف التطبيق على شبكتك ويفتح الصفحة مباشرة. لو كان خطأ أو ناقصاً صححه هنا ويُرسل الملف للراوتر فوراً.",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f),
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(20.dp))

        // Nothing below is shown until loading finishes, so the status, field and buttons never
        // render against an unfetched info value.
        if (!loaded.value) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        } else {
            val pushedAt = info.value?.filePushedAt
            val fileErr = info.value?.fileError
            val serverHost = info.value?.portalHost

            // The branches are checked in order. A blank saved host outranks a file error, and a
            // file error outranks a push time, so a stale push time is hidden while an error is
            // present. Only when there is no host problem, no error and no push time does the
            // amber "not sent yet" case apply.
            val (statusText, statusColor) = when {
                serverHost.isNullOrBlank() ->
                    "لم يُحدَّد عنوان بعد" to androidx.compose.ui.graphics.Color(0xFFFF5C7A)
                !fileErr.isNullOrBlank() ->
                    "لم يصل الملف للراوتر: $fileErr" to androidx.compose.ui.graphics.Color(0xFFFF5C7A)
                // The push time is shown as its first 16 characters with the T separator turned
                // into a space. An ISO-style timestamp is therefore cut down to date, hour and
                // minute.
                pushedAt != null ->
                    "وصل الملف للراوتر ✓ (${pushedAt.take(16).replace('T', ' ')})" to DoneGreen
                else ->
                    "لم يُرسل الملف للراوتر بعد" to androidx.compose.ui.graphics.Color(0xFFF59E0B)
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = statusColor.copy(alpha = 0.12f),
            ) {
                // The banner background uses the status color at 12% alpha, so the text colour and
                // the tint always match the chosen case.
                PortalStatusText(statusText, statusColor)
            }

            Spacer(Modifier.height(16.dp))

            // Each edit trims the text and caps it at 255 characters. A space typed at either end
            // is therefore dropped at once. Each edit also clears message and error, so old
            // feedback never outlives a change.
            OutlinedTextField(
                value = host.value,
                onValueChange = {
                    host.value = it.trim().take(255)
                    message.value = null
                    error.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("عنوان صفحة الدخول") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            // The hint appears only for non-blank text that fails validation. An empty field shows
            // no warning.
            if (host.value.isNotBlank() && !valid) {
                Text(
                    "العنوان غير مفهوم. مثال: 172.16.0.1 أو a.net",
                    modifier = Modifier.padding(top = 4.dp),
                    color = androidx.compose.ui.graphics.Color(0xFFFF5C7A),
                    fontSize = 12.sp,
                )
            }

            error.value?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 8.dp),
                    color = androidx.compose.ui.graphics.Color(0xFFFF5C7A),
                    fontSize = 13.sp,
                )
            }
            message.value?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 8.dp),
                    color = DoneGreen,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            Spacer(Modifier.height(16.dp))

            // حفظ → إرسال للراوتر
            OwnerPrimaryButton("حفظ وإرسال للراوتر", false, busy.value) {
                // This guard repeats the validity check inside the click handler. An invalid
                // address sets an error instead of launching any work.
                if (!valid) {
                    error.value = "اكتب العنوان كما يظهر في المتصفح."
                    return@OwnerPrimaryButton
                }
                // Busy is set before the coroutine starts, so the primary button reflects it on
                // the next recomposition. The resend button is also disabled through canResend.
                busy.value = true
                error.value = null
                message.value = null
                scope.launch {
                    savePortalHost(viewModel, host, message, error, info, loaded, busy)
                }
            }

            Spacer(Modifier.height(10.dp))

            // إعادة إرسال الملف الحالي للراوتر
            val canResend = !busy.value && !info.value?.portalHost.isNullOrBlank()
            // Resend is allowed only when the saved server host is non-blank, not the text being
            // typed. With an empty saved address, this button stays disabled even if the field
            // holds a valid value.
            OutlinedButton(
                onClick = {
                    busy.value = true
                    error.value = null
                    message.value = null
                    scope.launch {
                        pushPortalFile(viewModel, message, error, info, loaded, host, busy)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = canResend,
                shape = RoundedCornerShape(16.dp),
                content = {
                    Text(
                        "إعادة إرسال الملف لمشتركيك",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
            )
        }
    }
}
