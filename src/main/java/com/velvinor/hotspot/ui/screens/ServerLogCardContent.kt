/*
 * Renders the expanded details of a server log row: an optional last-seen time, the detail text in
 * a code block when it is not blank, and an end-aligned copy chip that passes the row's present
 * fields, one per line, to copy.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.ServerLogRow

/** التوسيعة: تفاصيل + ملخّص + نسخ. */
@Composable
@Suppress("FunctionName")
internal fun AnimatedVisibilityScope._ServerDetails(row: ServerLogRow, context: Context) {
    Column(Modifier.padding(top = 8.dp)) {
        // The last-seen line shows only for repeated entries; with a count of 1, or a null lastAt,
        // both it and its spacer are skipped.
        if (row.count > 1 && row.lastAt != null) {
            Text(
                "آخر مرة: ${logTime(row.lastAt)}",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(6.dp))
        }
        // A null or blank detail renders no code block, so the chip row follows directly.
        row.detail?.takeIf { it.isNotBlank() }?.let { CodeBlock(it) }
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            CopyChip {
                // The order is fixed: time, level, source, context, message, detail; a null field
                // leaves no empty line.
                copy(
                    context,
                    listOfNotNull(
                        row.at, row.level, row.source, row.context, row.message, row.detail,
                    ).joinToString("\n"),
                )
            }
        }
    }
}
