/*
 * Builds the per-index item body for a lazy list of top-up requests. Each body is a RequestTile in
 * the given colors, followed by a 10 dp spacer, and tapping it opens that request through the view
 * model.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.data.model.AdminTopupRequest
import com.velvinor.hotspot.ui.AuthViewModel

/**
 * The LazyItemScope argument is ignored, and an index outside items throws.
 */
private fun TopupReviewItemContent(
    items: List<AdminTopupRequest>,
    text: Color,
    muted: Color,
    viewModel: AuthViewModel,
): @Composable ((LazyItemScope, Int) -> Unit) = { _, index ->
    val request = items[index]
    RequestTile(request, text, muted) { viewModel.openTopupRequest(request) }
    Spacer(Modifier.height(10.dp))
}
