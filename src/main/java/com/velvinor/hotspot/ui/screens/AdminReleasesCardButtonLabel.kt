/*
 * Picks the confirm button label: a make-mandatory text when on is true, otherwise make-optional.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AdminReleasesButtonLabel(on: Boolean) {
    Text(if (on) "اجعله إجباري" else "اجعله اختياري")
}
