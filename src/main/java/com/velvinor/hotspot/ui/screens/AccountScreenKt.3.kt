package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AccountLogoutRow(onClick: () -> Unit) {
    // The glyph and the label share one color so they always match.
    val red = Color(0xFFE94755)
    // The whole 70dp row is clickable, not just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        LogoutGlyph(red, Modifier.size(28.dp))
        Spacer(Modifier.width(12.dp))
        Text(
            "تسجيل الخروج",
            color = red,
            fontSize = 20.sp,
            lineHeight = 28.sp,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.sp
        )
    }
}

@Composable
internal fun AccountBottomNavigation(
    brand: Color,
    muted: Color,
    onHome: () -> Unit,
    onOperations: () -> Unit,
    onAccount: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first and full width is added after it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AccountDivider()
            // The height is a minimum, not fixed, so the bar can grow if labels need more room;
            // SpaceAround gives the three items equal space on both sides.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 104.dp)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each glyph draws with the tint AccountNavItem passes in rather than a fixed
                // color.
                AccountNavItem("الرئيسية", selected = false, activeColor = brand, inactiveColor = muted, onClick = onHome) { tint ->
                    AccountHomeGlyph(color = tint)
                }
                AccountNavItem("العمليات", selected = false, activeColor = brand, inactiveColor = muted, onClick = onOperations) { tint ->
                    AccountCardGlyph(color = tint)
                }
                // Only this item is marked selected, so the account tab is shown as the current
                // one while the other two stay unselected.
                AccountNavItem("حسابي", selected = true, activeColor = brand, inactiveColor = muted, onClick = onAccount) { tint ->
                    AccountPersonGlyph(color = tint)
                }
            }
        }
    }
}
