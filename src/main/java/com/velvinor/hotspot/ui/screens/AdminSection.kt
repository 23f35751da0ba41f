/*
 * Defines the admin area's five sections, each pairing a display title with a rounded Material
 * icon; entries' declaration order is the order that values() and entries return, so reordering
 * them changes any list built from those.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.Router
import androidx.compose.ui.graphics.vector.ImageVector

enum class AdminSection(val title: String, val icon: ImageVector) {
    Home("الرئيسية", Icons.Rounded.Home),
    Money("المال", Icons.Rounded.Payments),
    Networks("الشبكات", Icons.Rounded.Router),
    Users("المستخدمون", Icons.Rounded.Groups),
    More("المزيد", Icons.Rounded.GridView),
}
