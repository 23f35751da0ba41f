/*
 * Renders an editable card for one alert profile, letting the user turn the profile on or off,
 * choose one of four sound modes, set volume, toggle vibration and repetition, and preview or stop
 * the sound. Local Compose state mirrors the profile's stored values and is read from the profile
 * once, when the card is first composed. Each control updates its state and writes the matching
 * profile setter. Enabling and sound changes then call apply(), which refreshes the alert service.
 * Picking a phone ringtone goes through the system picker, whose result callback performs the same
 * sequence as the built-in choices.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.admin.AdminTopupAlertService
import com.velvinor.hotspot.admin.AlertProfile
import com.velvinor.hotspot.admin.AlertSound

/**
 * بطاقة ملف تنبيه واحد: اختيار النغمة (منبه/إشعارات/نغمة من الجوال أو
 * بدون صوت) + مستوى الصوت + الاهتزاز + التكرار + تجربة/إيقاف.
 */
@Composable
internal fun AlertProfileCard(
    profile: AlertProfile,
    accent: Color,
    textColor: Color,
    mutedColor: Color
) {
    val context = LocalContext.current
    // Each holder is seeded once from the profile. Later recompositions keep the holder, so the
    // profile is not read again while this card stays in the composition.
    val enabled = remember { mutableStateOf(profile.enabled(context)) }
    val sound = remember { mutableStateOf(profile.sound(context)) }
    val vibrate = remember { mutableStateOf(profile.vibrate(context)) }
    val repeat = remember { mutableStateOf(profile.repeat(context)) }
    val volume = remember { mutableStateOf(profile.volume(context).toFloat()) }
    val customTitle = remember { mutableStateOf(profile.customTitle(context)) }

    // ensureChannels runs before evaluateNow, and each call is wrapped on its own in runCatching.
    // A failure in either is swallowed, and evaluateNow still runs when channel setup throws.
    fun apply() {
        // قناة جديدة حسب النغمة + تحديث خدمة المراقبة فوراً
        runCatching { AdminTopupAlertService.ensureChannels(context) }
        runCatching { AdminTopupAlertService.evaluateNow(context) }
    }

    // The launcher is registered during composition so it survives recomposition. Its callback
    // handles the ringtone picker result.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val pickedUri: Uri? = if (Build.VERSION.SDK_INT >= 33) {
            res.data?.getParcelableExtra(
                RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            res.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        }
        // A cancelled picker or an empty result leaves the profile, the selected row and the
        // subtitle unchanged.
        if (pickedUri != null) {
            val title = AlertSound.titleOf(context, pickedUri)
            // The URI and title are stored before the sound is switched to "custom", so the
            // profile already holds a tone to play when the preview below runs.
            profile.setCustom(context, pickedUri.toString(), title)
            profile.setSound(context, "custom")
            customTitle.value = title
            sound.value = "custom"
            // The preview runs after the profile update, so it plays the newly chosen tone.
            AlertSound.play(context, profile, preview = true)
            apply()
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingRow(title = profile.title, color = textColor) {
            Switch(checked = enabled.value, onCheckedChange = {
                enabled.value = it; profile.setEnabled(context, it); apply()
            })
        }

        // A disabled profile hides every control below. The remembered values are kept, so they
        // reappear unchanged when the switch is turned back on.
        if (enabled.value) {
            Spacer(Modifier.height(10.dp))
            Text("صوت التنبيه", color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))

            // Without a stored title the row shows the pick prompt. With a title such as Chime it
            // reads "نغمة: Chime".
            val customSubtitle = customTitle.value
                ?.let { "نغمة: $it" }
                ?: "اختر نغمة من الجوال…"
            listOf(
                "alarm" to "منبه قوي",
                "normal" to "نغمة الإشعارات",
                "custom" to customSubtitle,
                "silent" to "بدون صوت"
            ).forEach { (id, label) ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (sound.value == id) accent.copy(alpha = 0.1f) else androidx.compose.ui.graphics.Color.Transparent
                        )
                        .clickable {
                            // Tapping the custom row only opens the picker. The selection moves to
                            // "custom" only when the picker returns a non-null URI.
                            if (id == "custom") {
                                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                                    putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
                                    // The picker's own silent entry is hidden, because silence is
                                    // its own row in this list. The system default entry is
                                    // offered.
                                    putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                                    putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                                    // The stored custom URI is parsed so the picker opens with it
                                    // highlighted. When none is stored, null is passed and
                                    // Uri.parse is not called.
                                    putExtra(
                                        RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                        profile.customUri(context)?.let(Uri::parse)
                                    )
                                    putExtra(
                                        RingtoneManager.EXTRA_RINGTONE_TITLE,
                                        profile.title + " — اختر النغمة"
                                    )
                                }
                                pickLauncher.launch(intent)
                            } else {
                                // For built-in modes the state and profile change first. Then
                                // silent stops any playing sound and the other modes play a
                                // preview. apply() runs last.
                                sound.value = id
                                profile.setSound(context, id)
                                if (id == "silent") AlertSound.stop()
                                else AlertSound.play(context, profile, preview = true)
                                apply()
                            }
                        }
                        .padding(horizontal = 10.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null so the whole row's clickable handles taps. A click on the
                    // radio button itself does not bypass that logic.
                    RadioButton(
                        selected = sound.value == id,
                        onClick = null
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(label, color = textColor, fontSize = 14.sp, maxLines = 1,
                        modifier = Modifier.weight(1f))
                    // The change hint appears only on the custom row, and only while custom is the
                    // active choice.
                    if (id == "custom" && sound.value == id) {
                        Text(
                            "تغيير",
                            color = accent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // مستوى صوت النغمة كنسبة، ويُخفى عند اختيار «بدون صوت».
            if (sound.value != "silent") {
                Spacer(Modifier.height(10.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("مستوى الصوت", color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f))
                    // The percent is wrapped in Unicode left-to-right isolate and pop-isolate
                    // marks so it keeps its digit order inside right-to-left Arabic text. toInt
                    // truncates, so 57.8 shows as 57%.
                    Text("\u2066${volume.value.toInt()}%\u2069",
                        color = accent, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                }
                // Dragging changes only the local value. The integer level is saved and applied to
                // the sound only when the drag finishes. The range starts at 5, so the slider
                // cannot set a level below 5.
                Slider(
                    value = volume.value,
                    onValueChange = { volume.value = it },
                    valueRange = 5f..100f,
                    onValueChangeFinished = {
                        profile.setVolume(context, volume.value.toInt())
                        AlertSound.adjustVolume(context, profile)
                    }
                )
                Text(
                    "نسبة من صوت المنبه في جوالك. لو ما سمعته ارفع «صوت المنبه» من أزرار الجوال.",
                    color = mutedColor, fontSize = 12.sp, lineHeight = 18.sp
                )
            }

            Spacer(Modifier.height(8.dp))
            SettingRow(title = "اهتزاز", color = textColor) {
                // The vibrate and repeat toggles write to the profile but do not call apply(),
                // unlike the enable switch and the sound choices.
                Switch(checked = vibrate.value, onCheckedChange = {
                    vibrate.value = it; profile.setVibrate(context, it)
                })
            }
            SettingRow(
                title = "يكرر الصوت لين أفتح التنبيه (دقيقة كحد أقصى)",
                color = textColor
            ) {
                Switch(checked = repeat.value, onCheckedChange = {
                    repeat.value = it; profile.setRepeat(context, it)
                })
            }

            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // The test button goes through the alert service rather than playing a preview
                // directly. The stop button next to it calls AlertSound.stop().
                Button(
                    onClick = { AdminTopupAlertService.test(context, profile) },
                    modifier = Modifier.weight(1f)
                ) { Text("🔊 تجربة الصوت") }
                OutlinedButton(
                    onClick = { AlertSound.stop() }
                ) { Text("إيقاف") }
            }
        }
    }
}
