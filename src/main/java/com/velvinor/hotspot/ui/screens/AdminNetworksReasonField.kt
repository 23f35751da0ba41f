/*
 * Shows a full-width outlined text field whose text lives in a string state owned by the caller.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
private fun AdminNetworksReasonField(reason: MutableState<String>) {
    OutlinedTextField(
        value = reason.value,
        onValueChange = { reason.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("سبب القرار") },
    )
}
