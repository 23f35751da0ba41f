/*
 * RowScope label whose text tracks a page index held in a MutableIntState shared with the caller.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class PageButtonLabel(
    private val page: MutableIntState
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading intValue here recomposes this label on each page change; 0 picks one text, any
        // other value the other.
        Text(
            text = if (page.intValue == 0) "وريني كيف" else "التالي",
            fontSize = 16.sp, fontWeight = FontWeight.Bold
        )
    }
}
