/*
 * Shows either a check mark, when the caller reports the number as verified, or a round paste
 * button. The paste button reads the primary clip, keeps at most ten characters after latinDigits
 * filtering, and writes them into the shared number and error states.
 */
package com.velvinor.hotspot.ui.screens

import android.content.ClipboardManager
import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** أيقونة الحالة بجانب خانة الرقم: صح (تم التحقق) أو زرّ لصق دائري. */
internal class AccountTrailingIcon(
    private val context: Context,
    private val accountNo: MutableState<String>,
    private val accountError: MutableState<String?>,
) {
    @Composable
    fun AnimatedContentScope.Content(verified: Boolean) {
        // verified comes from the caller, so this class only picks the icon and keeps no
        // verification state itself.
        if (verified) {
            Icon(
                Icons.Rounded.CheckCircle, "تم التحقق",
                Modifier.size(28.dp), bankOk,
            )
        } else {
            Icon(
                Icons.Rounded.ContentPaste, "لصق",
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable {
                        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
                        // A missing clip or item falls back to an empty string. coerceToText turns
                        // non-text items into text where it can.
                        val text = clip?.getItemAt(0)?.coerceToText(context)?.toString() ?: ""
                        // The same filtering as typed input, so a fifteen-digit clip gives its
                        // first ten.
                        val digits = text.latinDigits().take(10)
                        // A clip with nothing left after filtering leaves both the number and the
                        // error as they were.
                        if (digits.isNotEmpty()) {
                            accountNo.value = digits
                            // Clearing the error matches what a typed edit does.
                            accountError.value = null
                        }
                    }
                    .padding(7.dp),
                tint = bankViolet,
            )
        }
    }
}
