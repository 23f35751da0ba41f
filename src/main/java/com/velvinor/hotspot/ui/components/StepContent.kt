/*
 * Renders one page of a top-up guide in the shape of an AnimatedContent content lambda, with the
 * page index as the second argument. Page 0 lays out the needed amount, current balance and
 * shortfall from TopupGuideInfo, then an intro line. Every other page shows the GuideStep one
 * index below the page number. Brand color, info and steps are fixed at construction.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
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

// الصفحة 0 = الترحيب، الصفحات 1..N = خطوات الدليل.
private class StepContent(
    private val brand: Color,
    private val info: TopupGuideInfo,
    private val steps: List<GuideStep>
) : @Composable (AnimatedContentScope, Int) -> Unit {
    @Composable
    override fun invoke(animated: AnimatedContentScope, pageView: Int) {
        // The 300dp minimum height gives pages with different text lengths a common floor, which
        // limits size jumps between pages.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 300.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (pageView == 0) {
                PulsingIcon(Icons.Rounded.AccountBalanceWallet, brand)
                Spacer(Modifier.height(16.dp))
                Text("رصيدك ما يكفي", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(16.dp))
                // تفصيل الأرقام
                AmountRow("سعر الشراء", money(info.needed), MaterialTheme.colorScheme.onSurface)
                AmountRow("رصيدك الحالي", money(info.balance), MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
                // A full-width 1dp box with the outline color at 40% alpha divides the two input
                // rows from the shortfall row.
                Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).height(1.dp).background(MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)))
                // Only the shortfall row uses a fixed red and bold weight, which sets it apart
                // from the themed rows above it.
                AmountRow("ينقصك", money(info.shortfall), Color(0xFFD64545), bold = true)
                Spacer(Modifier.height(14.dp))
                // The step count in this text comes from steps.size, so it matches the number of
                // pages after page 0.
                Text(
                    "اشحن محفظتك مرة وحدة وبعدها تشتري أي كرت بضغطة. خلنا نوريك كيف في ${steps.size} خطوات بسيطة.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 22.sp
                )
            } else {
                // Page n reads steps[n - 1]. With 3 steps, pages 1..3 read indices 0..2. A page
                // above steps.size or below 0 throws IndexOutOfBoundsException.
                val step = steps[pageView - 1]
                PulsingIcon(step.icon, brand)
                Spacer(Modifier.height(12.dp))
                // The page number doubles as the step number, so page 2 with 3 steps reads as step
                // 2 of 3.
                Text(
                    "الخطوة $pageView من ${steps.size}",
                    color = brand, fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                Text(step.title, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(12.dp))
                Text(
                    step.body,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                    fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 24.sp
                )
            }
        }
    }
}
