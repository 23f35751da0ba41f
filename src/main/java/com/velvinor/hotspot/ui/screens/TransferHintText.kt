/*
 * Shows an optional hint as small text in the bankBad colour.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class TransferHintText(
    private val hint: String?,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedVisibilityScope) {
                // A null hint renders as an empty string, so the Text and its padding still take
                // up space in the layout.
                Text(
                    text = hint ?: "",
                    color = bankBad,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                )
    }
}
