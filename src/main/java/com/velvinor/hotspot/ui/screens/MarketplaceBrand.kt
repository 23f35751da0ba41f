package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The marketplace's accent: the theme's primary colour, so it follows light and dark. */
@Composable
internal fun MarketplaceBrand(): Color = MaterialTheme.colorScheme.primary
