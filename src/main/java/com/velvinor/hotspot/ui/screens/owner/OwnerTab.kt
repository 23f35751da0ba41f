/*
 * Lists the owner screen's five tabs, each pairing a display label with a rounded Material icon.
 */
package com.velvinor.hotspot.ui.screens.owner

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Router
import androidx.compose.material.icons.rounded.Store
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material.icons.rounded.Warehouse
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each tab's ordinal and its position in entries, so reordering the
 * constants reorders anything that iterates them.
 */
enum class OwnerTab(val title: String, val icon: ImageVector) {
    Home("الرئيسية", Icons.Rounded.Dashboard),
    Packages("الباقات", Icons.Rounded.Style),
    Stock("المخزون", Icons.Rounded.Warehouse),
    Resellers("نقاط البيع", Icons.Rounded.Store),
    Network("الشبكة", Icons.Rounded.Router),
}
