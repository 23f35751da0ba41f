package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Reading state.value here inside a composable still registers the read, so a later write
 * recomposes that caller.
 */
private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState(state: MutableState<String>): String = state.value

private fun writeStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readLocationState(state: MutableState<LocationOption>): LocationOption = state.value

private fun writeLocationState(state: MutableState<LocationOption>, value: LocationOption) {
    state.value = value
}

@Composable
internal fun AccountProfileLine(
    label: String,
    value: String?,
    labelColor: Color,
    valueColor: Color,
) {
    // A missing or blank value shows a placeholder in the label colour.
    val display = value?.takeIf { it.isNotBlank() } ?: "\u0644\u0645 \u064a\u064f\u062d\u062f\u064e\u0651\u062f"
    // Uses the same blank test as the placeholder choice above, so the placeholder text always
    // gets the label colour and a real value always gets the value colour.
    val displayColor = if (value.isNullOrBlank()) labelColor else valueColor

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The value is laid out first and the label last; SpaceBetween pushes them to opposite
        // edges, with the label in the smaller font.
        Text(text = display, color = displayColor, fontSize = 15.sp)
        Text(text = label, color = labelColor, fontSize = 13.sp)
    }
}

private fun readSelectedLocation(state: MutableState<LocationOption>): LocationOption {
    return state.value
}

private fun writeSelectedLocation(state: MutableState<LocationOption>, option: LocationOption) {
    state.value = option
}
