package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The console's sections; Money carries the count of top-ups waiting. */
@Composable
fun AdminBottomBar(active: AdminSection, brand: Color, moneyBadge: Int, onSelect: (AdminSection) -> Unit) {
    NavigationBar {
        AdminSection.entries.forEach { section ->
            NavigationBarItem(
                selected = section == active,
                onClick = { onSelect(section) },
                icon = {
                    BadgedBox(badge = {
                        if (section == AdminSection.Money && moneyBadge > 0) Badge { Text("$moneyBadge") }
                    }) { Icon(section.icon, contentDescription = null) }
                },
                label = { Text(section.title) },
                colors = NavigationBarItemDefaults.colors(selectedIconColor = brand, selectedTextColor = brand),
            )
        }
    }
}
