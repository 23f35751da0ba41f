package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The customer's bottom navigation bar: the hub, operations and account tabs, with [tab] drawn
 * in the brand colour and the others muted. Tapping any tab, the current one included, calls its
 * handler, so the view model decides what a repeated tap does.
 *
 * The bar takes only its own height; the caller places it, usually at the bottom of a Box drawn
 * over the screen's scrolling content, and leaves room for it under that content.
 */
@Composable
internal fun OutsideBottomNavigation(
    brand: Color,
    muted: Color,
    tab: MainTab,
    onHub: () -> Unit,
    onOperations: () -> Unit,
    onAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first and full width is added after it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp,
    ) {
        Column(Modifier.fillMaxWidth()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.48f)),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .heightIn(min = 76.dp)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NavTabItem("الرئيسية", Icons.Rounded.Home, tab == MainTab.Hub, brand, muted, onHub)
                NavTabItem("العمليات", Icons.AutoMirrored.Rounded.ReceiptLong, tab == MainTab.Operations, brand, muted, onOperations)
                NavTabItem("حسابي", Icons.Rounded.Person, tab == MainTab.Account, brand, muted, onAccount)
            }
        }
    }
}

/**
 * One tab: its icon over its label, both in the brand colour when selected. Each tab takes an
 * equal share of the row, so the whole share is the tap target, not just the icon.
 */
@Composable
private fun RowScope.NavTabItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    brand: Color,
    muted: Color,
    onClick: () -> Unit,
) {
    val tone = if (selected) brand else muted
    Column(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(16.dp))
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A soft pill behind the selected icon repeats the selection without relying on colour
        // alone.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (selected) brand.copy(alpha = 0.12f) else Color.Transparent)
                .padding(horizontal = 16.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = tone, modifier = Modifier.size(24.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = label,
            color = tone,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
    }
}
