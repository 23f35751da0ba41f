/*
 * Renders the body of one admin top-up request card: a header row with a status label and the
 * amount, then a line naming who asked and a line with the request number and method. Status keys
 * map to fixed Arabic labels. Colors come from the caller, except that the status switches to the
 * theme's error color when verification severity is "red".
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun AdminTopupRequestContent(
    request: com.velvinor.hotspot.data.model.AdminTopupRequest,
    text: Color,
    muted: Color,
    brand: Color,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Any status outside the five listed keys is shown as its raw string instead of being
            // hidden.
            val statusLabel = when (request.status) {
                "pending" -> "بانتظار المراجعة"
                "under_review" -> "قيد المراجعة"
                "needs_information" -> "مطلوب معلومات"
                "approved" -> "تمت الإضافة"
                "rejected" -> "مرفوض"
                else -> request.status
            }
            // With no verification, the safe call yields null and the status stays muted. Only the
            // exact lowercase "red" selects the error color, so "RED" stays muted.
            val statusColor = if (request.verification?.severity == "red") {
                MaterialTheme.colorScheme.error
            } else {
                muted
            }
            Text(statusLabel, color = statusColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes the remaining width, which pushes the amount to the row's
            // end.
            Spacer(Modifier.weight(1f))
            Text("${request.amount} YER", color = brand, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(6.dp))
        // Blank names are dropped the same way as null ones, so a name of "  " with phone "777"
        // shows just "777". If both are missing, the text is empty.
        Text(
            listOfNotNull(request.userName?.takeIf { it.isNotBlank() }, request.userPhone).joinToString(" · "),
            modifier = Modifier.fillMaxWidth(),
            color = text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Start,
        )
        // Only nulls are dropped here, so blank strings still join. For example, number "R1" with
        // method "" gives "R1 · ".
        Text(
            listOfNotNull(request.requestNumber, request.methodName).joinToString(" · "),
            modifier = Modifier.fillMaxWidth(),
            color = muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Start,
        )
    }
}
