/*
 * Renders the final send button: it publishes the current title and body through the view model,
 * then clears both fields and closes the confirmation.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.ui.AuthViewModel

internal class AdminAnnounceSendButton(
    private val viewModel: AuthViewModel,
    private val titleState: MutableState<String>,
    private val bodyState: MutableState<String>,
    private val confirmState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                viewModel.publishPlatformAnnouncement(titleState.value, bodyState.value, null)
                titleState.value = ""
                bodyState.value = ""
                confirmState.value = false
            }
        ) { Text("إرسال للجميع") }
    }
}
