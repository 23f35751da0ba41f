package com.velvinor.hotspot.ui.components

import androidx.compose.runtime.Composable
import com.velvinor.hotspot.ui.screens.DetailTopBar

/** An inner screen's header: back button and title ([DetailTopBar]). */
@Composable
internal fun AppTopBar(title: String, onBack: () -> Unit) = DetailTopBar(title, onBack)
