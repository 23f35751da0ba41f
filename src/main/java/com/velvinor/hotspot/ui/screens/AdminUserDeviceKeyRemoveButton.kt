/*
 * Confirms removing one device key. It clears the shared pending-key state to close the dialog,
 * then asks the view model to remove that key's id for the user.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.ui.AuthViewModel

/** The destructive remove button inside the remove-one confirm dialog. */
@Composable
internal fun AdminUserDeviceKeyRemoveButton(
    viewModel: AuthViewModel,
    userId: String,
    key: com.velvinor.hotspot.data.model.PlatformDeviceKey,
    confirmOne: MutableState<com.velvinor.hotspot.data.model.PlatformDeviceKey?>,
) {
    TextButton(
        onClick = {
            confirmOne.value = null
            viewModel.removePlatformUserDeviceKeys(userId, key.keyId)
        },
    ) {
        Text("إزالة", color = MaterialTheme.colorScheme.error)
    }
}
