/*
 * Renders the body of the card-linking dialog as one of two layouts, chosen by `authenticated`. In
 * the signed-in layout it shows the card identity, the network name when known, and two numeric
 * alert thresholds (remaining megabytes and remaining hours), each with quick-pick chips that
 * overwrite its field. The function keeps no state of its own: the caller owns every MutableState
 * passed in and reads the edits made here. The signed-out layout shows only the masked card
 * username and a sign-in prompt.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.components.AppTextField

/**
 * Dialog body for linking a card. Capped at 560dp and scrollable.
 */
@Composable
internal fun LinkCardDialogContent(
    authenticated: Boolean,
    capturedUsername: String,
    username: String,
    typedUsername: MutableState<String>,
    networkName: String,
    dataMb: MutableState<String>,
    timeHours: MutableState<String>,
    state: AuthUiState,
) {
    Column(
        modifier = Modifier
            .heightIn(max = 560.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only this branch reads typedUsername, dataMb, timeHours, networkName and state; the
        // signed-out branch ignores them.
        if (authenticated) {
            Text(
                text = "اختر متى تريد أن يصلك التنبيه — يُتابَع المتبقي في الخلفية.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // When the username was captured from the portal page it is shown masked.
            // Otherwise the user types the card number.
            if (capturedUsername.isNotBlank()) {
                // The blank check is on capturedUsername, but the masked value shown comes from
                // username.
                ExtractedValue("اسم الكرت", maskCardUsername(username))
            } else {
                // Each edit is trimmed and capped at 64 characters, so pasting " ABC123 " stores
                // "ABC123".
                AppTextField(
                    value = typedUsername.value,
                    onValueChange = { typedUsername.value = it.trim().take(64) },
                    label = "رقم الكرت (لم نقرأه من صفحة الشبكة)",
                )
                Text(
                    text = "اكتب رقم الكرت كما هو على الكرت أو كما يظهر في صفحة الشبكة.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(4.dp))
            if (networkName.isNotBlank()) {
                ExtractedValue("الشبكة", networkName)
            }
            // Non-digits are dropped and the length is capped at 7, so typing "1,024 MB" stores
            // "1024". The value stays a string and may be empty, so parsing it is the caller's
            // job.
            AppTextField(
                value = dataMb.value,
                onValueChange = { dataMb.value = it.filter(Char::isDigit).take(7) },
                label = "عند بقاء بيانات بالميجابايت",
                keyboardType = KeyboardType.Number,
            )
            // Quick-pick thresholds that fill the field above.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ThresholdChip("200 MB") { dataMb.value = "200" }
                ThresholdChip("500 MB") { dataMb.value = "500" }
                // 1 GB is entered as 1024 so the stored value stays in the field's megabyte unit.
                ThresholdChip("1 GB") { dataMb.value = "1024" }
            }
            // Same digit filter with a 5-character cap, so typing "12h" stores "12".
            AppTextField(
                value = timeHours.value,
                onValueChange = { timeHours.value = it.filter(Char::isDigit).take(5) },
                label = "عند بقاء وقت بالساعات",
                keyboardType = KeyboardType.Number,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ThresholdChip("3 ساعات") { timeHours.value = "3" }
                ThresholdChip("12 ساعة") { timeHours.value = "12" }
                ThresholdChip("24 ساعة") { timeHours.value = "24" }
            }
            // The error line appears only when state.error is non-null, and only in the signed-in
            // layout.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        } else {
            // The signed-out layout has no input fields, only the masked username and the prompt
            // below.
            ExtractedValue("اسم مستخدم الكرت", maskCardUsername(username))
            Text(
                text = "دخول الشبكة تم. سجّل دخولك أو أنشئ حساباً لحفظ الكرت وتلقّي التنبيهات عبر واتساب.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
