package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The cancel button — blocked while an upload is mid-flight, so a stray tap
 * can't dismiss the dialog mid-send.
 */
@Composable
internal fun UploadReleaseCloseButton(onClose: (Boolean) -> Unit, progress: MutableState<Float?>) {
    // Enabled only while progress is null; a failed upload resets it, so cancel comes back.
    TextButton(onClick = { onClose(false) }, enabled = progress.value == null) { Text("إلغاء") }
}
