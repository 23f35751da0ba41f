/*
 * Shows a one-time card explaining favorites and remembers its dismissal in SharedPreferences, so
 * it stays hidden after the user taps its button once. The starting visibility comes from the
 * stored "seen" flag. Tapping the button hides the card through AnimatedVisibility and writes the
 * flag, so later compositions start hidden.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Name of the preferences file that holds only the "seen" flag. The read and the write must use
 * the same name and key, or the hint would show again.
 */
private const val PREFS = "velvinor_favorites_hint"

/**
 * One-time explainer for the favorites feature: what it does and after how many
 * purchases a network becomes a favorite. Shown until dismissed; dismissing it
 * marks it as seen.
 */
@Composable
fun FavoritesHint(brand: Color, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember reads preferences only when the composable first enters composition. The flag is
    // negated, so a missing key, which defaults to false, makes the card visible.
    var visible by remember {
        mutableStateOf(!context.getSharedPreferences(PREFS, 0).getBoolean("seen", false))
    }

    // Fading while expanding or shrinking vertically lets nearby content slide smoothly instead of
    // jumping when the card appears or goes away.
    AnimatedVisibility(visible = visible, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
        // Modifier order matters here. The 12dp top padding comes before background and border, so
        // it stays outside the tinted card. The final 14dp padding insets the content inside the
        // border.
        Column(
            modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .background(brand.copy(alpha = 0.14f), RoundedCornerShape(16.dp))
                .border(1.dp, brand.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(34.dp).background(brand.copy(alpha = 0.16f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null contentDescription keeps the icon out of accessibility announcements,
                    // and the heading beside it carries the meaning.
                    Icon(Icons.Rounded.Favorite, null, Modifier.size(18.dp), tint = brand)
                }
                Spacer(Modifier.width(10.dp))
                Text("وش فايدة المفضلة؟", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
            }
            Spacer(Modifier.height(8.dp))
            // The five-purchase threshold is fixed text here and is not read from any value.
            Text(
                "الشبكات اللي تحطها في المفضلة ♥ يوصلك منها تنبيه فوري أول ما تنزل كروت جديدة أو تخلص فئة. الشبكات اللي مو في مفضلتك ما يوصلك منها هالتنبيه.\n" +
                    "والشبكة اللي تشتري منها 5 مرات نضيفها لمفضلتك تلقائياً، وتقدر تشيلها متى ما تبغى.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                fontSize = 14.sp, lineHeight = 21.sp
            )
            // Clearing visible starts the exit animation at once. apply() writes the flag
            // asynchronously, which is enough because the in-memory state already hides the card.
            TextButton(
                onClick = {
                    visible = false
                    context.getSharedPreferences(PREFS, 0).edit().putBoolean("seen", true).apply()
                },
                modifier = Modifier.align(Alignment.End),
            ) { Text("فهمت", color = brand, fontWeight = FontWeight.Bold) }
        }
    }
}
