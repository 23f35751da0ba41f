/*
 * Renders the expanded details of an API activity row: a code block listing the identifying fields
 * that are present, then an end-aligned copy chip whose click passes a longer newline-joined
 * summary of the row to copy.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.data.model.ActivityRow

/** التوسيعة: التفاصيل + نسخ. */
@Composable
@Suppress("FunctionName")
internal fun AnimatedVisibilityScope._ApiDetails(row: ActivityRow, context: Context) {
    Column(Modifier.padding(top = 8.dp)) {
        // listOfNotNull drops absent ids, so a line appears only for a field that is set; kind is
        // always the last line.
        val entity = listOfNotNull(
            row.userId?.let { "user: $it" },
            row.networkId?.let { "network: $it" },
            row.userAgent?.let { "agent: $it" },
            "kind: ${row.kind}",
        ).joinToString("\n")
        CodeBlock(entity)
        Row(Modifier.padding(top = 6.dp)) {
            // The weighted spacer takes the free width, pushing the chip to the end of the row.
            Spacer(Modifier.weight(1f))
            CopyChip {
                // The text is built on each click, not on composition; null fields are skipped,
                // but the status-method-route line is always included.
                copy(
                    context,
                    listOfNotNull(
                        row.at,
                        "${row.status} ${row.method} ${row.route}",
                        row.errorCode,
                        row.errorMessage,
                        row.userName,
                        row.userId,
                        row.networkName,
                        row.ip,
                        row.appVersion,
                    ).joinToString("\n"),
                )
            }
        }
    }
}
