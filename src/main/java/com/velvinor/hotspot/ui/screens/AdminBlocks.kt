package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.theme.Ishaar
import com.velvinor.hotspot.ui.toUserFacingError

// Blocks the admin's monitoring pages share (activity log, live log, health).

/** A one-line search box with [placeholder]; each edit goes to [onChange]. */
@Composable
fun AdminSearchField(value: String, placeholder: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, fontSize = 13.sp, maxLines = 1) },
        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
        singleLine = true, shape = RoundedCornerShape(16.dp),
    )
}

/** A scrolling row of choices (key, label, count or null); the one whose key is [selected] is filled. */
@Composable
fun AdminFilterChips(options: List<Triple<String, String, Int?>>, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (key, label, count) ->
            val on = key == selected
            Text(
                if (count == null) label else "$label ($count)",
                Modifier.clip(RoundedCornerShape(50)).background(if (on) Ishaar.Violet else Ishaar.Violet.copy(alpha = .12f))
                    .clickable { onSelect(key) }.padding(horizontal = 12.dp, vertical = 7.dp),
                color = if (on) Color.White else Ishaar.Violet, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** A section's heading on an admin page. */
@Composable
fun AdminBlockTitle(text: String) {
    Text(text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 4.dp))
}

/** A rounded card on the page's surface colour holding [content]. */
@Composable
fun AdminSurface(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(18.dp)),
    ) { content() }
}

/** The server's message for [e], else [fallback]. */
internal fun err(e: Throwable, fallback: String): String = e.toUserFacingError(fallback)
