/*
 * Shows an error message in the theme's error colour, with 12dp padding and 14sp text.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null error renders an empty Text rather than nothing.
 */
@Composable
internal fun PayoutAccountError(error: String?) { Text(text = error ?: "", modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
