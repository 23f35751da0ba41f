/*
 * Shows an optional hint in the error colour, and the receiver makes it callable only from
 * AnimatedVisibility content; a null hint becomes an empty Text.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AnimatedVisibilityScope.BankMoneyHintText(hint: String?) {
    Text(hint.orEmpty(), modifier = Modifier.padding(start = 4.dp, top = 8.dp), color = bankBad, fontSize = 13.sp)
}
