/*
 * Renders an admin top-up request as a tappable summary card: a header row with the status label,
 * an optional warning dot and the amount, then the requester's name or phone, then a metadata
 * line. The private status mapper supplies the header label and colour. The card holds no state of
 * its own, and tapping only invokes the caller's callback.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.AdminTopupRequest

// Draws one top-up request as a clickable card.
@Composable
internal fun RequestCard(
    request: AdminTopupRequest,
    brand: Color, text: Color, muted: Color, onClick: () -> Unit,
) {
    // statusStyle returns a Pair that is destructured here; for example "pending" yields its label
    // with the amber colour, while an unrecognised "refunded" shows the text "refunded" in the
    // muted colour.
    val (statusText, statusColor) = statusStyle(request.status, muted)
    // This is null when the request has no verification, and then the dot below is never drawn.
    val severity = request.verification?.severity
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Open requests with a flagged receipt get a coloured dot
                if (request.status !in listOf("approved", "rejected") && severity in listOf("red", "amber")) {
                    // Only "red" and "amber" get this far, so a non-critical severity here always
                    // means amber.
                    val critical = severity == "red"
                    Box(Modifier.size(10.dp).clip(CircleShape)
                        .background(if (critical) MaterialTheme.colorScheme.error else Color(0xFFF2B01E)))
                    Spacer(Modifier.size(8.dp))
                }
                Text(statusText, color = statusColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The weighted spacer takes all leftover width, which pushes the amount to the
                // right edge of the row.
                Spacer(Modifier.weight(1f))
                Text("${request.amount} ريال",
                    color = brand, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.height(6.dp))
            // A blank name is turned into null so that it falls through to the phone, and then to
            // a dash if both are missing.
            Text(request.userName?.ifBlank { null } ?: request.userPhone ?: "—",
                color = text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // listOfNotNull drops the missing parts, so a request with only a number and a
            // creation time reads "number · time" with no empty separators.
            Text(
                listOfNotNull(request.requestNumber, request.methodName,
                    request.createdAt?.localTime()).joinToString(" · "),
                color = muted, fontSize = 12.sp,
            )
        }
    }
}

// Maps a request status to its display label and colour; unknown statuses show as-is in the muted colour.
private fun statusStyle(status: String, muted: Color) = when (status) {
    "approved" -> "مقبول" to Color(0xFF1FA35C)
    "rejected" -> "مرفوض" to Color(0xFFFF5C7A)
    "under_review" -> "قيد المراجعة" to Color(0xFFF2B01E)
    "needs_information" -> "مطلوب معلومات" to Color(0xFFFF5C7A)
    "pending" -> "بانتظار المراجعة" to Color(0xFFF2B01E)
    else -> status to muted
}
