/*
 * Renders one page of a three-page intro pager, with a fixed-height art area on top and a title
 * and body text below, both picked by the page index. The class holds the PagerState so each page
 * can compare its own index with the pager's current page. Content is an extension on PagerScope,
 * so it is called from inside a pager's page content lambda.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class IntroPagerContent(
    private val pager: PagerState,
) {
    @Composable
    fun PagerScope.Content(page: Int) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The art box has a fixed 240dp height, so the title and body start at the same
            // vertical position on every page whatever size the art has.
            Box(Modifier.height(240.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Each page's art animates only while its page is the current one
                when (page) {
                    0 -> IntroAccountArt(pager.currentPage == 0)
                    1 -> IntroStepsArt(pager.currentPage == 1)
                    else -> IntroReceiptArt(pager.currentPage == 2)
                }
            }
            Spacer(Modifier.height(26.dp))
            // Titles and bodies are parallel lists whose indexes 0, 1 and 2 match the three art
            // branches, so adding a page needs an entry in each list and a branch in the when.
            val titles = listOf("رقم حسابك", "ثلاث خطوات فقط", "سند وإشعار فوري")
            Text(titles[page], color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            val bodies = listOf(
                "لكل حساب في إشعار رقم خاص يبدأ بـ 32. تجده في المحفظة، وتنسخه بلمسة لترسله لمن يريد التحويل إليك.",
                "أدخل رقم حساب المستفيد، ثم المبلغ، وراجع بيانات العملية، وأكّدها برمزك الشخصي.",
                "يُخصم المبلغ ويُضاف لحساب المستفيد فوراً، ويصل الإشعار للطرفين، ويمكنك إصدار سند بالعملية ومشاركته."
            )
            Text(bodies[page], color = Color.White.copy(alpha = 0.78f), fontSize = 15.5.sp, textAlign = TextAlign.Center, lineHeight = 25.sp)
        }
    }
}
