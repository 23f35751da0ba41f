/*
 * Shows one semibold 14sp line of Arabic text in the supplied link color. It asks whether the user
 * had a problem with an earlier request and invites them to press for an explanation of how to
 * deposit.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding

class HelpLinkText(private val linkColor: Color) {
    @Composable
    operator fun invoke() {
        Text(
            "واجهتك مشكلة في طلب سابق؟ اضغط هنا لشرح طريقة الإيداع",
            color = linkColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)
        )
    }
}
