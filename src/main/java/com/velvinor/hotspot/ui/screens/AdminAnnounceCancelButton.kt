/*
 * Renders a back button that only closes the send confirmation by setting the shared flag to
 * false; the title and body are kept.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AdminAnnounceCancelButton(
    private val confirmState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { confirmState.value = false }) { Text("رجوع") }
    }
}
