/*
 * Shows one promo banner as an admin row: a thumbnail, its title and status, and controls to move
 * it, switch it on or off, or delete it. The move and switch controls go through runPromoAction.
 * That function hands act the block to run, the success text, and a callback that reloads the
 * banner list and the active cap from the server. Every control reads the shared busy state.
 * Delete only records the banner in confirmDelete.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.PlatformAdminRepository
import com.velvinor.hotspot.data.PromoBanner

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BannerRow(
    banner: PromoBanner,
    index: Int,
    scope: CoroutineScope,
    repository: PlatformAdminRepository,
    textColor: Color,
    brandColor: Color,
    mutedColor: Color,
    busy: MutableState<Boolean>,
    message: MutableState<Pair<String, Boolean>?>,
    loading: MutableState<Boolean>,
    banners: MutableState<List<PromoBanner>>,
    maxActive: MutableState<Int>,
    confirmDelete: MutableState<PromoBanner?>,
) {
    Column(modifier = Modifier.padding(10.dp)) {
        // معاينة سريعة لصورة العرض.
        BannerThumb(banner)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // A null or blank title falls back to a one-based position label, so index 0 shows
                // "صورة 1".
                Text(
                    banner.title?.takeIf { it.isNotBlank() } ?: "صورة ${index + 1}",
                    color = textColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Size uses integer division, so 2047 bytes shows 1 KB and anything under 1024
                // bytes shows 0 KB.
                Text(
                    (if (banner.isActive) "ظاهرة للمستخدمين" else "موقوفة") +
                        " · ${banner.sizeBytes / 1024} KB",
                    color = if (banner.isActive) brandColor else mutedColor,
                    fontSize = 12.sp,
                )
            }
            // Disabled for the first row, since index 0 has no row above it.
            IconButton(
                onClick = { runPromoAction(scope, busy, message, loading, repository, banners, maxActive,
                    "تم الترتيب.") { movePromoBannerUp(repository, banner) } },
                enabled = !busy.value && index > 0,
            ) { Text("↑", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            // Compared against the current list in banners, so the last row cannot move down.
            IconButton(
                onClick = { runPromoAction(scope, busy, message, loading, repository, banners, maxActive,
                    "تم الترتيب.") { movePromoBannerDown(repository, banner) } },
                enabled = !busy.value && index < banners.value.lastIndex,
            ) { Text("↓", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            Switch(
                checked = banner.isActive,
                onCheckedChange = { on ->
                    runPromoAction(scope, busy, message, loading, repository, banners, maxActive,
                        if (on) "تم التفعيل." else "تم الإيقاف.") { setPromoBannerActive(repository, banner, on) }
                },
                enabled = !busy.value,
            )
            // Does not call the repository; the row only stores the banner so whoever reads
            // confirmDelete can confirm first.
            IconButton(onClick = { confirmDelete.value = banner }, enabled = !busy.value) {
                Text("🗑", fontSize = 18.sp)
            }
        }
    }
}

/**
 * Runs one row action through [act], with every control disabled meanwhile; on success it reloads
 * the list (and the active cap) from the server.
 */
private fun runPromoAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<Pair<String, Boolean>?>,
    loading: MutableState<Boolean>,
    repository: PlatformAdminRepository,
    banners: MutableState<List<PromoBanner>>,
    maxActive: MutableState<Int>,
    done: String,
    block: suspend () -> Unit,
) = act(scope, busy, message, {
    // The reload runs in its own coroutine, with loading true until the fetch ends.
    scope.launch {
        loading.value = true
        // A failed fetch is swallowed here, so banners and maxActive keep their previous values
        // while loading is still reset.
        runCatching { repository.promoBanners() }.onSuccess {
            banners.value = it.banners
            maxActive.value = it.maxActive
        }
        loading.value = false
    }
}, done, block)
