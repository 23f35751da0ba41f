/*
 * Shows the account-number error as small text beneath the field, reading the message from a
 * shared MutableState inside an animated-visibility scope.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** سطر الخطأ لرقم الحساب. */
internal class AccountErrorText(private val accountError: MutableState<String?>) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // A null error is shown as empty text, so Content can render whatever the state currently
        // holds.
        Text(
            accountError.value ?: "",
            Modifier.padding(start = 4.dp, top = 8.dp),
            color = bankBad, fontSize = 13.sp,
        )
    }
}
