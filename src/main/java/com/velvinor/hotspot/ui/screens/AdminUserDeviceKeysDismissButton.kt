/*
 * Closes the clear-all dialog by setting the shared flag to false, with no call to the view model.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The dismiss button inside the clear-all confirm dialog. */
@Composable
internal fun AdminUserDeviceKeysDismissButton(confirmReset: MutableState<Boolean>) {
    TextButton(onClick = { confirmReset.value = false }) { Text("إلغاء") }
}
