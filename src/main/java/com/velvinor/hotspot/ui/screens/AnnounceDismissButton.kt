/*
 * Cancel button for the announce prompt; setting askAnnounce to null is what closes it.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.velvinor.hotspot.data.model.AppReleaseItem

@Composable
 fun AnnounceDismissButton(
    askAnnounce: MutableState<AppReleaseItem?>,
    busy: MutableState<Boolean>,
) {
    // Disabled while busy, so the prompt cannot be cancelled while a send is still running.
    TextButton(onClick = { askAnnounce.value = null }, enabled = !busy.value) { Text("إلغاء") }
}
