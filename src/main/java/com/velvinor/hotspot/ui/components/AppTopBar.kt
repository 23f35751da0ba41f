package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.screens.DetailTopBar

/** An inner screen's header: back button and title, with an optional muted line under it. */
@Composable
internal fun AppTopBar(title: String, onBack: () -> Unit, subtitle: String? = null) {
    Column {
        DetailTopBar(title, onBack)
        subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), fontSize = 13.sp) }
    }
}
