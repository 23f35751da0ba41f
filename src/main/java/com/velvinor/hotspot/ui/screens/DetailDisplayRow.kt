package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable

/** A label/value row with an icon. */
private data class DetailDisplayRow(val label: String, val value: String, val icon: @Composable () -> Unit)
