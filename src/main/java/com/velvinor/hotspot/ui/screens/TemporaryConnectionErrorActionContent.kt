/*
 * Fills a row-scoped slot with either a 24dp white progress spinner or a fixed Arabic label,
 * chosen by the isLoading flag given at construction.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

internal class TemporaryConnectionErrorActionContent(
    private val isLoading: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // isLoading is a constructor value, not observed state, so switching between spinner and
        // label needs a new instance.
        if (isLoading) {
            CircularProgressIndicator(
                strokeWidth = 2.dp,
                color = androidx.compose.ui.graphics.Color.White,
                modifier = Modifier.size(24.dp)
            )
        } else {
            // Forces right-to-left direction only for the label inside, whatever direction the
            // surrounding layout uses.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                Text(text = "إعادة المحاولة")
            }
        }
    }
}
