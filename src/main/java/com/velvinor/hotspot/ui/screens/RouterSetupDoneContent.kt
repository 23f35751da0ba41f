/*
 * Renders the message shown when router setup is finished: a hint paragraph, then, only when the
 * auth state holds router setup file content, a full-width button that puts that content on the
 * clipboard and a small centred note on how to save it. Nothing is written to disk here; the user
 * saves the file themselves.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.AuthUiState

internal class RouterSetupDoneContent(
    private val hint: String,
    private val text: Color,
    private val state: AuthUiState,
    private val clipboard: ClipboardManager
)
{
    @Composable
    fun Content()
    {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(hint, color = text, fontSize = 14.sp, lineHeight = 22.sp)
            // With a null file, only the hint is drawn, with no gap or button below it.
            if (state.routerSetupFile != null) {
                Spacer(Modifier.height(10.dp))
                // The click lambda captures this local value, so a tap copies the content as it
                // was when this frame was composed.
                val scriptContent = state.routerSetupFile
                Button(
                    onClick = { clipboard.setText(AnnotatedString(scriptContent)) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = StepWarn)
                ) { Text("انسخ محتوى الملف") }
                Spacer(Modifier.height(6.dp))
                // The note names the exact file name and folder where the copied text is to be
                // saved.
                Text("احفظه باسم velvinor-verify.json في مجلد صفحات البوابة",
                    modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, fontSize = 12.sp, color = text.copy(alpha = .7f))
            }
        }
    }
}
