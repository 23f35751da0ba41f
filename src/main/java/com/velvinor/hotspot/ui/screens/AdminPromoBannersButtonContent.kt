package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content of the "add banner" `Button`: a small spinner while `busy`,
 * otherwise a label that switches to the limit message once `activeCount`
 * reaches `maxActive`.
 */
@Composable
internal fun RowScope.AdminPromoBannersButtonContent(
    activeCount: Int,
    busy: MutableState<Boolean>,
    maxActive: MutableState<Int>
) {
    // While busy the spinner replaces the label entirely, so the button shows no text until busy
    // clears.
    if (busy.value) {
        CircularProgressIndicator(
            modifier = Modifier
                .height(18.dp)
                .width(18.dp),
            strokeWidth = 2.dp
        )
    } else {
        // Strict less-than: with maxActive 5, counts 0 to 4 show the add label and 5 or more show
        // the limit message; maxActive 0 always shows it.
        Text(text = if (activeCount < maxActive.value) "إضافة صورة إعلانية" else "وصلت الحد (${maxActive.value} صور مفعّلة)")
    }
}
