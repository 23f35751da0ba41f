/*
 * Shows a fixed-height promotional card that fills with downloaded banners or, when there are
 * none, a placeholder. PromoBannerPanel starts from the cached banner list and refreshes it every
 * ten minutes. BannerCarousel pages through the list, auto-advancing every five seconds, and draws
 * page dots. Each BannerImage loads its bitmap with retries and opens the banner's web link on
 * tap.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.PromoBanner
import com.velvinor.hotspot.data.PromoBanners
import kotlinx.coroutines.delay

@Composable
fun PromoBannerPanel(brand: Color, text: Color, muted: Color) {
    val context = LocalContext.current
    // The cached list is shown at once, so the card is not blank while the first refresh runs.
    var banners by remember { mutableStateOf(PromoBanners.cached(context)) }
    // The first refresh runs immediately, then every ten minutes for as long as the panel stays
    // composed; a null result keeps the current list.
    LaunchedEffect(Unit) { while (true) { PromoBanners.refresh(context)?.let { banners = it }; delay(10 * 60_000L) } }
    Surface(modifier = Modifier.fillMaxWidth().height(178.dp), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp, shadowElevation = 0.dp, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
        // An empty list shows the placeholder slot instead of a pager with zero pages.
        if (banners.isEmpty()) EmptyAdSlot(brand, text, muted) else BannerCarousel(banners, brand)
    }
}

@Composable
private fun BannerCarousel(banners: List<PromoBanner>, brand: Color) {
    // The page count is a lambda, so it follows banners.size after each refresh.
    val pager = rememberPagerState(pageCount = { banners.size })
    // A single banner never auto-scrolls. Keying on the size restarts the loop when the count
    // changes, so the modulo below uses the current size.
    if (banners.size > 1) LaunchedEffect(banners.size) {
        // The next page wraps: with 3 banners, page 2 goes to (2+1)%3 = 0. A tick is skipped while
        // the user is dragging.
        while (true) { delay(5_000); if (!pager.isScrollInProgress) pager.animateScrollToPage((pager.currentPage + 1) % banners.size) }
    }
    Box(Modifier.fillMaxSize()) {
        // Composing one page beyond the viewport starts the neighbour's download before it slides
        // in.
        HorizontalPager(state = pager, modifier = Modifier.fillMaxSize(), beyondViewportPageCount = 1) { page -> BannerImage(banners[page], brand) }
        if (banners.size > 1) {
            Row(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // The current page's dot is 8dp and brand-coloured; the others are 6dp translucent
                // white.
                banners.indices.forEach { page -> Box(Modifier.size(if (page == pager.currentPage) 8.dp else 6.dp).clip(CircleShape).background(if (page == pager.currentPage) brand else Color.White.copy(alpha = 0.6f))) }
            }
        }
    }
}

@Composable
private fun BannerImage(banner: PromoBanner, brand: Color) {
    val context = LocalContext.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // This width is passed to each download, but it is not a key of produceState, so a width
        // change alone does not restart loading.
        val widthPx = with(LocalDensity.current) { maxWidth.roundToPx() }
        // Retries the download with a doubling delay, capped at five minutes, until an image arrives.
        val bitmap by produceState<android.graphics.Bitmap?>(null, banner.id, banner.version) {
            // The produced value outlives a change of id or version, so a bitmap already held is
            // cleared before the new download.
            value = null
            // The first attempt runs without delay.
            value = PromoBanners.image(context, banner, widthPx)
            var backoff = 15_000L
            // Waits between retries run 15s, 30s, 60s, 120s, 240s, then 300s each time after that.
            while (value == null) { delay(backoff); backoff = (backoff * 2).coerceAtMost(300_000); value = PromoBanners.image(context, banner, widthPx) }
        }
        // Only http and https links make the banner tappable; other schemes or a null link leave
        // it inert.
        val link = banner.linkUrl?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context, and runCatching
        // drops any exception, such as no app handling the link.
        val open = if (link != null) Modifier.clickable { runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) } } else Modifier
        // The click modifier is applied only to the loaded image, so the skeleton placeholder
        // cannot be tapped.
        if (bitmap != null) Image(bitmap = bitmap!!.asImageBitmap(), contentDescription = banner.title, modifier = Modifier.fillMaxSize().then(open), contentScale = ContentScale.Crop)
        else SkeletonBlock(Modifier.fillMaxSize(), 178)
    }
}

@Composable
private fun EmptyAdSlot(brand: Color, text: Color, muted: Color) {
    // This lays out a brand-coloured stripe at the start edge and a vertically centred text
    // column.
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Box(Modifier.width(4.dp).fillMaxHeight().background(brand))
        Column(Modifier.fillMaxSize().padding(horizontal = 18.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
            // The badge content comes from PromoBannerPanelLabels.adBadgeLabel, inside a pill
            // shape.
            Surface(shape = RoundedCornerShape(999.dp), color = brand, content = PromoBannerPanelLabels.adBadgeLabel)
            androidx.compose.foundation.layout.Spacer(Modifier.height(7.dp))
            Text("لا توجد إعلانات حالياً", color = text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 25.sp)
            Text("تظهر هنا العروض والإعلانات", color = muted, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 17.sp)
        }
    }
}
