/*
 * Row content for a confirm label with the amount to credit appended; a null amount appends
 * nothing.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private fun RequestDetailAmount(amountToCredit: String?): @Composable ((RowScope) -> Unit) = {
    Text("نعم، أضف ${amountToCredit.orEmpty()}")
}
