/*
 * Dismisses the mandatory-change confirmation by setting askMandatory, the pending release and
 * target flag, to null.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.AppReleaseItem

@Composable
internal fun AdminReleasesCancelButton(
    busy: MutableState<Boolean>,
    askMandatory: MutableState<Pair<AppReleaseItem, Boolean>?>,
) {
    TextButton(
        onClick = { askMandatory.value = null },
        enabled = !busy.value,
        content = { Text("إلغاء") },
    )
}
