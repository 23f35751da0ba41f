package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.screens.DetailTopBar

/** An inner screen's header: back button and title ([DetailTopBar]), and the [subtitle] under it when given. */
@Composable
internal fun AppTopBar(title: String, onBack: () -> Unit, subtitle: String? = null) {
    DetailTopBar(title, onBack)
    subtitle?.let { Text(it, Modifier.padding(start = 56.dp), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), fontSize = 12.sp) }
}
