/*
 * Keeps a focused field on screen while the keyboard is up. Focus changes and the keyboard's
 * height both restart one effect, and that effect scrolls the field into view whenever the field
 * is focused and the keyboard height is above zero.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity

/** While this field has focus, each time the keyboard opens or grows it is scrolled into view. */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.keepVisibleWhenTyping(): Modifier = composed {
    // One remembered requester is both attached to the modifier and called in the effect, so the
    // request reaches this field.
    val requester = remember { BringIntoViewRequester() }
    var focused by remember { mutableStateOf(false) }
    // The bottom inset is in pixels and is 0 while the keyboard is closed; reading it here
    // recomposes as it grows, which restarts the effect with the new height.
    val keyboard = WindowInsets.ime.getBottom(LocalDensity.current)
    LaunchedEffect(focused, keyboard) {
        if (focused && keyboard > 0) requester.bringIntoView()
    }
    bringIntoViewRequester(requester).onFocusChanged { focused = it.isFocused }
}
