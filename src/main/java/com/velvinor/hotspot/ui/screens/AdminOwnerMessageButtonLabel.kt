/*
 * Gives the bold label for a button placed in a row, with the wording depending on a shared
 * sending flag.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.AdminOwnerMessageButtonLabel(sending: MutableState<Boolean>) {
    Text(
        if (sending.value) {
            "جاري الإرسال…"
        } else {
            "إرسال لأصحاب الشبكات"
        },
        fontWeight = FontWeight.Bold,
    )
}
