package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Small glyphs of the sign-in and create-password fields. All of them are 22dp, so a leading glyph
// and a 22dp eye toggle line up in the same field.

/** A phone handset, the leading glyph of the phone-number field. Decorative: no description. */
@Composable
internal fun PhoneGlyph(color: Color) {
    Icon(Icons.Rounded.PhoneAndroid, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
}

/** A person, the leading glyph of the name field. Decorative: no description. */
@Composable
internal fun UserGlyph(color: Color) {
    Icon(Icons.Rounded.Person, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
}

/** A padlock, the leading glyph of a password field. Decorative: no description. */
@Composable
internal fun LockGlyph(color: Color) {
    Icon(Icons.Rounded.Lock, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
}

/**
 * The eye of a password field's show/hide toggle. It shows what a tap will do: a struck-out eye
 * while the password is [visible] (tap to hide), an open eye while it is hidden (tap to show).
 * The caller makes the [modifier] clickable; the description names the action for screen
 * readers.
 */
@Composable
internal fun EyeGlyph(color: Color, visible: Boolean, modifier: Modifier = Modifier) {
    Icon(
        imageVector = if (visible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
        contentDescription = if (visible) "إخفاء كلمة المرور" else "إظهار كلمة المرور",
        tint = color,
        modifier = modifier.size(22.dp),
    )
}
