/*
 * Renders a confirmation note that quotes the current title, trimmed of surrounding whitespace,
 * taken from the shared title state.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AdminAnnounceBroadcastNote(
    private val titleState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "بيوصل «${titleState.value.trim()}» لكل جوال عليه التطبيق، وما يمكن سحبه بعد الإرسال.",
        )
    }
}
