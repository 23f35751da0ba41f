/*
 * Draws the usage privacy notice as a bold heading, an 8 dp gap and a muted paragraph, each
 * filling the width and aligned to the start edge.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colors come from the caller, so the heading and paragraph follow whatever palette the host
 * screen passes in.
 */
internal class UsageSetupTexts(
    private val textColor: Color,
    private val mutedColor: Color,
) {
    @Composable
    operator fun invoke() {
        Text(
            "خصوصية بيانات الاستهلاك",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Start,
            color = textColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // The paragraph says usage is analysed on the device without reading content or visited
        // sites. It also says that per-app, per-day usage of a hotspot card goes only to the
        // network that sold that card. TextAlign.Start follows layout direction, so in a
        // right-to-left layout this Arabic text aligns right.
        Text(
            text = "يتم تحليل بيانات الاستهلاك داخل جهازك لمعرفة التطبيقات الأكثر استخداماً والتحكم في وصولها للإنترنت. " +
                "لا يُقرأ محتوى ما ترسله أو تستقبله، ولا يُسجل ما تفتحه من مواقع.\n\n" +
                "عند استخدامك كرت هوتسبوت، يُرسل إلى صاحب الشبكة التي باعت الكرت تفصيل استهلاك ذلك " +
                "الكرت حسب التطبيق واليوم، ليتمكن من بيان أين ذهب رصيد كرته. " +
                "ولا يُرسل شيء عن استهلاكك خارج كروت شبكته، ولا ترى أي شبكة أخرى شيئاً من ذلك.",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Start,
            color = mutedColor,
            fontSize = 14.sp,
            lineHeight = 23.sp,
        )
    }
}
