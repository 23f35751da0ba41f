/*
 * Renders the alert-settings part of the admin top-up board: an explanatory note, one card per
 * AlertProfile entry, and a button that opens the system battery-optimization settings. The
 * per-profile switch card keeps two pieces of Compose state, the on/off flag and the chosen tone
 * URI string. Both are seeded from the profile's stored values and written back through the
 * profile whenever the user changes them. Tone choice goes through the system ringtone picker via
 * an activity-result launcher, and the two private helpers build that picker's intent and read its
 * reply.
 */
package com.velvinor.hotspot.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.MainActivity
import com.velvinor.hotspot.admin.AdminTopupAlertService
import com.velvinor.hotspot.admin.AlertProfile

// ── Alert settings section ────────────────────────────────────
@Composable
internal fun AlertSettingsSection(
    brand: Color, text: Color, muted: Color
) {
    Text(
        "يصلك تنبيه على هذا الجوال خلال ثواني، حتى لو التطبيق مقفول. " +
        "الضغط على التنبيه يفتح التفاصيل مباشرة، وفتح التطبيق أو زر «إيقاف الصوت» يسكّت الرنين.",
        modifier   = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        color      = muted, fontSize = 13.sp, lineHeight = 20.sp
    )

    // Cards follow the declaration order of AlertProfile.entries. The spacer also follows the last
    // card, which leaves the gap above the battery button.
    AlertProfile.entries.forEach { profile ->
        AlertProfileCard(profile, brand, text, muted)
        Spacer(Modifier.height(14.dp))
    }

    // ── نصائح عامة ──
    val ctx = LocalContext.current
    // FLAG_ACTIVITY_NEW_TASK lets the intent start from whatever context LocalContext supplies.
    // runCatching drops any failure to start it, such as a device with no handler for that
    // settings action, so the screen does not crash.
    OutlinedButton(
        onClick = {
            // يفتح إعدادات إعفاء البطارية — الأفضل يكون مُستثنى عشان التنبيه يوصل
            runCatching {
                ctx.startActivity(
                    android.content.Intent(
                        android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                    ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("إعدادات البطارية") }

    Text(
        "في جوالات سامسونج وغيرها: اختر إشعار من القائمة واجعلها \"غير مقيد\" " +
        "عشان ما يتوقف التنبيه.",
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        color = muted, fontSize = 12.sp, lineHeight = 18.sp
    )
}

/**
 * Card for one profile, with an enable switch and a tone chooser. Its state is read from the
 * profile once, when the card enters composition, because remember has no key. After that, local
 * state and stored values change together only through this card's own handlers.
 */
@Composable
private fun AlertProfileSwitchCard(
    profile: AlertProfile, cardColor: Color, borderColor: Color, textColor: Color
) {
    val ctx    = LocalContext.current
    var alertOn by remember { mutableStateOf(profile.enabled(ctx)) }
    var picked  by remember { mutableStateOf(profile.customUri(ctx)) }

    // The launcher is registered during composition rather than inside the click. A cancelled
    // picker, or its silent entry, yields no URI, so nothing is saved and picked keeps its old
    // value. A pick is stored through setCustom first and then copied into picked, so the label
    // below recomposes.
    val ringtoneLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // حفظ النغمة المختارة من أداة اختيار النغمات
        ringtoneUriFromPickerResult(result)?.let {
            profile.setCustom(ctx, it, null)
            picked = it
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardColor, RoundedCornerShape(10.dp))
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(profile.title, color = textColor, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // The flag is written to the profile before the service call: ensureChannels runs when
            // the switch turns on, and sync runs when it turns off. MainActivity is then started
            // with FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top of its task receives
            // the intent instead of a new one being created.
            Switch(
                checked = alertOn,
                onCheckedChange = {
                    alertOn = it
                    profile.setEnabled(ctx, it)
                    if (it) AdminTopupAlertService.ensureChannels(ctx) else AdminTopupAlertService.sync(ctx)
                    // رجّع التطبيق للواجهة
                    ctx.startActivity(android.content.Intent(ctx, MainActivity::class.java).apply {
                        addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    })
                }
            )
        }

        Spacer(Modifier.height(8.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (picked == null) "🔔 نغمة الإشعار: الافتراضية"
                else "🔔 نغمة مخصصة مختارة",
                color = textColor, fontSize = 12.sp, modifier = Modifier.weight(1f)
            )
            // The current pick is parsed back from its stored string and passed as the existing
            // URI, so the picker opens with it selected. With no custom tone, nothing is
            // preselected.
            OutlinedButton(onClick = {
                ringtoneLauncher.launch(
                    buildRingtonePickerIntent(picked?.let { Uri.parse(it) })
                )
            }) { Text("اختيار نغمة", fontSize = 12.sp) }
            // The reset button shows only while a custom tone is set. Clearing it with null
            // reverts the label to the default text and hides this button.
            if (picked != null) {
                OutlinedButton(onClick = {
                    profile.setCustom(ctx, null, null)
                    picked = null
                }) { Text("الافتراضية", fontSize = 12.sp) }
            }
        }
    }
}

/** The tone the system picker returned, or null when it was cancelled. */
private fun ringtoneUriFromPickerResult(result: androidx.activity.result.ActivityResult): String? =
    @Suppress("DEPRECATION")
    result.data?.getParcelableExtra<Uri>(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI)?.toString()

/** The system's tone picker, opened on [current] (null: nothing preselected). */
private fun buildRingtonePickerIntent(current: Uri?) =
    android.content.Intent(android.media.RingtoneManager.ACTION_RINGTONE_PICKER)
        .putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_TYPE, android.media.RingtoneManager.TYPE_ALL)
        .putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current)
