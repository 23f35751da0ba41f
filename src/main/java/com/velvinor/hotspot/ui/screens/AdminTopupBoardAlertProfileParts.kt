/*
 * Backs an alert-profile settings card: small accessors read and assign the Compose states that
 * hold the enabled flag, sound, looping, vibration, volume and status. A sound choice either opens
 * the system ringtone picker or is stored on the profile and previewed. A volume change is saved
 * as a whole number and previewed. Applying a profile ensures the service channels and then syncs.
 * A labelled row layout and a timestamp formatter are also shared with other screens.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.admin.AdminTopupAlertService
import com.velvinor.hotspot.admin.AlertProfile
import com.velvinor.hotspot.admin.AlertSound
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Each accessor only reads or assigns the state's value, and an assignment recomposes whatever
 * reads that state.
 */
private fun readAlertEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

private fun writeAlertEnabled(enabled: MutableState<Boolean>, value: Boolean) {
    enabled.value = value
}

private fun writeAlertSound(selected: MutableState<String>, value: String) {
    selected.value = value
}

private fun readAlertSound(selected: MutableState<String>): String = selected.value

private fun readAlertLoop(loop: MutableState<Boolean>): Boolean = loop.value

private fun writeAlertLoop(loop: MutableState<Boolean>, value: Boolean) {
    loop.value = value
}

private fun readAlertVibrate(vibrate: MutableState<Boolean>): Boolean = vibrate.value

private fun writeAlertVibrate(vibrate: MutableState<Boolean>, value: Boolean) {
    vibrate.value = value
}

private fun readAlertVolume(volume: MutableState<Float>): Float = volume.value

private fun writeAlertVolume(volume: MutableState<Float>, value: Float) {
    volume.value = value
}

private fun readAlertStatus(status: MutableState<String>): String = status.value

/**
 * Channels are ensured before the sync call runs.
 */
private fun alertProfileCardApply(context: Context) {
    AdminTopupAlertService.ensureChannels(context)
    AdminTopupAlertService.sync(context)
}

private fun onAlertSoundChosen(
    value: String,
    profile: AlertProfile,
    context: Context,
    scope: ColumnScope,
    pickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    selected: MutableState<String>
) {
    // For "custom", neither the selected state nor the stored sound changes here; only the picker
    // is opened.
    if (value == "custom") {
        // Let the user pick a custom sound through the system ringtone picker
        val current = profile.customUri(context)?.let(Uri::parse)
        // Any exception thrown while launching the picker is swallowed, so the card stays as it
        // was.
        runCatching {
            pickerLauncher.launch(
                Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "صوت ${profile.title}")
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current)
            )
        }
    } else {
        // The state is updated, then the sound is persisted; "silent" is saved but gets no
        // preview.
        writeAlertSound(selected, value)
        profile.setSound(context, value)
        if (value != "silent") AlertSound.play(context, profile, true)
    }
}

private fun onAlertVolumeChanged(
    profile: AlertProfile,
    context: Context,
    volume: MutableState<Float>
) {
    // The float is truncated, so 72.9 is saved as 72, before the preview plays.
    profile.setVolume(context, readAlertVolume(volume).toInt())
    AlertSound.play(context, profile, true)
}

@Composable
internal fun SettingRow(title: String, color: Color, content: @Composable () -> Unit) {
    // The title's weight of 1 takes all leftover width, which pushes the content to the row's end.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = color, fontSize = 15.sp)
        content()
    }
}

/**
 * Parses an ISO-8601 timestamp with an offset and shows it in the device zone in Arabic, with day,
 * short month and a 12-hour time; any parse failure returns the original string.
 */
internal fun String.localTime() = runCatching {
    OffsetDateTime.parse(this).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM، h:mm a", Locale("ar")))
}.getOrDefault(this)
