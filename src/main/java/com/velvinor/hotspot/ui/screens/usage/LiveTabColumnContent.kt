/*
 * Draws the live-speed card body from the latest sample. It shows a header row with an activity
 * dot and a status text, then a speed gauge captioned by the Wi-Fi state, then download and upload
 * tiles. A null sample counts as zero everywhere, so the card shows idle figures until a sample
 * arrives.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.theme.Ishaar
import com.velvinor.hotspot.usage.LiveSample
import com.velvinor.hotspot.usage.UsageUiState
import com.velvinor.hotspot.usage.formatSpeed

internal class LiveTabColumnContent(
    private val latest: LiveSample?,
    private val muted: Color,
    private val usage: State<UsageUiState>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label the leftover width, which pushes the dot and the status
            // text to the end of the row.
            Text("السرعة الآن", modifier = Modifier.weight(1f), color = muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Highlighted while more than 1 KiB/s is moving
            LiveDot(if ((latest?.totalPerSecond ?: 0L) > 1024L) Color(0xFF14A37F) else muted, true)
            Spacer(Modifier.width(6.dp))
            // This applies the same threshold as the dot above; changing only one of them makes
            // the dot and the text disagree.
            Text(if ((latest?.totalPerSecond ?: 0L) > 1024L) "يوجد نشاط" else "هادئ", color = muted, fontSize = 12.sp)
        }
        // Reading usage.value here makes this content recompose whenever the connection flag
        // changes.
        SpeedGauge(latest?.totalPerSecond ?: 0L, (if (usage.value.wifiConnected) "عبر Wi-Fi" else "غير متصل"))
        Spacer(Modifier.height(12.dp))
        // Each tile has weight(1f), so the two tiles split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            FigureTile("↓ التحميل", formatSpeed(latest?.downloadPerSecond ?: 0L), Ishaar.Violet, Modifier.weight(1f))
            FigureTile("↑ الرفع", formatSpeed(latest?.uploadPerSecond ?: 0L), Ishaar.Mint, Modifier.weight(1f))
        }
    }
}
