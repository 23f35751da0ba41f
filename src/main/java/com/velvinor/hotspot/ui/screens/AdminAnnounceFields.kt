/*
 * Renders the announcement form: a heading, a hint line, a title field and a multi-line body
 * field, each followed by a character counter. Both fields write straight into MutableState
 * objects passed in by the constructor, so any other component holding the same state objects sees
 * each edit. Lengths are capped while the user types, not at send time.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.components.AppTextField

internal class AdminAnnounceFields(
    private val text: Color,
    private val muted: Color,
    private val titleState: MutableState<String>,
    private val bodyState: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("رسالة جديدة", color = text, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                "تصل لجرس الإشعارات وتظهر كتنبيه على جوال كل مستخدمي التطبيق.",
                modifier = Modifier.padding(top=2.dp, bottom=12.dp),
                color = muted,
                fontSize = 12.5.sp
            )
            AppTextField(
                value = titleState.value,
                onValueChange = { titleState.value = it.take(120) },
                label = "العنوان"
            )
            Text(
                text = "${titleState.value.length}/120",
                modifier = Modifier.fillMaxWidth().padding(top=2.dp),
                color = muted,
                fontSize = 11.sp,
                textAlign = TextAlign.End
            )
            Spacer(modifier = Modifier.height(6.dp))
            AppTextField(
                value = bodyState.value,
                onValueChange = { bodyState.value = it.take(600) },
                label = "النص",
                singleLine = false
            )
            Text(
                text = "${bodyState.value.length}/600",
                modifier = Modifier.fillMaxWidth().padding(top=2.dp),
                color = muted,
                fontSize = 11.sp,
                textAlign = TextAlign.End
            )
        }
    }
}
