/*
 * Confirms clearing a user's device keys. It resets the shared flag so the dialog closes, then
 * calls the same removal method as the single-key button.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.ui.AuthViewModel

/** The destructive reset button inside the clear-all confirm dialog. */
@Composable
internal fun AdminUserDeviceKeysResetButton(viewModel: AuthViewModel, userId: String, confirmReset: MutableState<Boolean>) {
    TextButton(
        onClick = {
            confirmReset.value = false
            viewModel.removePlatformUserDeviceKeys(userId, null)
        },
    ) {
        Text("تصفير الكل", color = MaterialTheme.colorScheme.error)
    }
}
