/*
 * Draws a package name as a centred, full-width, extra-bold 15 sp label with 7 dp vertical
 * padding, and its colour follows the available flag given at construction.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.MarketplacePackage

/** Package name, in the brand colour when available and greyed out otherwise. */
internal class MarketplacePackageNameText(
    private val networkPackage: MarketplacePackage,
    private val available: Boolean,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Text(
            text = networkPackage.name,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 7.dp),
            color = if (available) MarketplaceBrand() else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
    }
}
