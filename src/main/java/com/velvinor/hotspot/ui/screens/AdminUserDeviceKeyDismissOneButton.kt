/*
 * Closes the single-key removal dialog by clearing the shared pending-key state; no removal is
 * requested.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The dismiss button inside the remove-one confirm dialog. */
@Composable
internal fun AdminUserDeviceKeyDismissOneButton(confirmOne: MutableState<com.velvinor.hotspot.data.model.PlatformDeviceKey?>) {
    TextButton(onClick = { confirmOne.value = null }) { Text("إلغاء") }
}
