/*
 * Renders the card data-usage screen from an AuthUiState, switching between a spinner, an empty
 * message, a list of clickable card tiles and a per-card detail view. The top-level composable
 * only reads state and sends actions to the AuthViewModel. Tapping a tile calls
 * openCardUsageDetail with the card id. Back, from the system or the top bar, calls
 * closeCardUsageDetail while a detail is shown or loading, and goBack otherwise. Byte totals
 * arrive as strings and go through formatBytesLabel, and the detail view sizes each app's bar
 * against the first app's total.
 */
package com.velvinor.hotspot.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.CardUsageDetail
import com.velvinor.hotspot.data.model.CardUsageSummary
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.usage.formatBytes

@Composable
fun CardUsageBoardScreen(state: AuthUiState, viewModel: AuthViewModel) {
    val onBackground = MaterialTheme.colorScheme.onBackground
    val muted = onBackground.copy(alpha = 0.62f)
    val detail = state.cardUsageDetail
    // Counts a detail that is still loading, so back cancels the pending detail instead of leaving
    // the screen.
    val showDetail = detail != null || state.cardUsageDetailLoading
    // Enabled only in detail mode; in list mode system back is not intercepted here and falls
    // through to the default handling.
    BackHandler(enabled = showDetail) { viewModel.closeCardUsageDetail() }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .padding(top = 18.dp)) {

            // The title depends only on a loaded detail, so while a detail is loading the list
            // title stays visible, although back already closes the detail.
            val isDetail = detail != null
            DetailTopBar(
                title = if (isDetail) "تفصيل الكرت" else "استهلاك الكروت",
                onBack = { if (isDetail || state.cardUsageDetailLoading) viewModel.closeCardUsageDetail() else viewModel.goBack() },
            )
            Spacer(Modifier.height(12.dp))

            // Branch order matters: detail loading wins even over an existing detail, and a detail
            // hides a list reload. The empty check comes after list loading, so the empty message
            // does not flash while cards are being fetched.
            when {
                state.cardUsageDetailLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
                detail != null -> CardUsageDetailBody(detail = detail, muted = muted, text = onBackground)
                state.cardUsageLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
                // cardUsageError is shown only when there are no cards; with cards present it is
                // not displayed on this screen.
                state.cardUsageCards.isEmpty() -> CardUsageEmpty(muted = muted, text = onBackground, message = state.cardUsageError)
                else -> CardUsageList(
                    cards = state.cardUsageCards,
                    muted = muted,
                    text = onBackground,
                    onClick = { viewModel.openCardUsageDetail(it.cardId) },
                )
            }
        }
    }
}

@Composable
private fun CardUsageList(
    cards: List<CardUsageSummary>,
    muted: Color,
    text: Color,
    onClick: (CardUsageSummary) -> Unit,
) {
    // A hint row comes first and a bottom spacer last, so the list always has two items even when
    // cards is empty.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            Text(
                "اضغط على الكرت لعرض التفاصيل",
                color = muted, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                textAlign = TextAlign.Start,
            )
        }
        // Compose requires unique lazy-list keys and throws on duplicates, so each cardId must be
        // distinct in cards.
        items(cards, key = { it.cardId }) { card ->
            CardUsageCardTile(summary = card, muted = muted, text = text, onClick = { onClick(card) })
            Spacer(Modifier.height(10.dp))
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

@Composable
internal fun CardUsageCardTile(
    summary: CardUsageSummary,
    muted: Color,
    text: Color,
    onClick: () -> Unit,
) {
    val brand = MaterialTheme.colorScheme.primary
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        border = BorderStroke(1.dp, brand.copy(alpha = 0.16f)),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            // الصف العلوي: الكمية + رقم الكرت
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A null or non-numeric totalBytes shows a dash here rather than zero.
                Text(
                    formatBytesLabel(summary.totalBytes),
                    color = brand, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                )
                Spacer(Modifier.weight(1f))
                Text("كرت ${summary.username}", color = text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(10.dp))

            // التفصيل: مستخدمو هذا الكرت
            if (summary.holders.isEmpty()) {
                Text(
                    "غير مرتبط بحساب",
                    color = muted, fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Start,
                )
            } else {
                // Each holder gets one line. A null or blank name and a blank phone are dropped
                // before joining, e.g. name "" and phone "0912" gives "0912". When both are
                // dropped the line is empty text.
                summary.holders.forEach { h ->
                    val who = listOfNotNull(h.name?.takeIf { it.isNotBlank() }, h.phone.takeIf { it.isNotBlank() })
                        .joinToString(" · ")
                    Text(
                        who, color = muted, fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Start,
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            // تأكيد أجهزة متعددة + إشارة فتح التفاصيل
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Any deviceCount above one turns the dot and label brand-coloured; a count of 0
                // or 1 falls into the single-device wording.
                Box(Modifier.size(7.dp).clip(CircleShape).background(if (summary.deviceCount > 1) brand else muted))
                Spacer(Modifier.width(7.dp))
                Text(
                    if (summary.deviceCount > 1) "مستخدم على ${summary.deviceCount} أجهزة" else "جهاز واحد",
                    color = if (summary.deviceCount > 1) brand else muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                Text("التفاصيل ←", color = muted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun CardUsageDetailBody(detail: CardUsageDetail, muted: Color, text: Color) {
    val primary = MaterialTheme.colorScheme.primary
    // The first app's total is the reference for every bar. A missing or unparsable value gives 0,
    // which turns all bars off below.
    val max = detail.apps.firstOrNull()?.totalBytes?.toLongOrNull() ?: 0L
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                Text(
                    "عدد الأجهزة: ${detail.devices.size}",
                    color = text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                Text("عدد التطبيقات: ${detail.apps.size}", color = muted, fontSize = 12.sp)
            }
        }
        // The devices section appears only for two or more devices; the device count in the header
        // above is shown in every case.
        if (detail.devices.size > 1) {
            item {
                Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                    CardUsageSection("الأجهزة", text)
                    Text(
                        "مستخدم على ${detail.devices.size} أجهزة",
                        color = primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        item { CardUsageSection("التطبيقات", text) }
        if (detail.apps.isEmpty()) {
            item {
                Text(
                    "لا توجد تطبيقات",
                    color = muted, fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Start,
                )
            }
        } else {
            // packageName is the lazy-list key, so it must be unique within detail.apps.
            items(detail.apps, key = { it.packageName }) { app ->
                // شريط نسبي مقارنة بأعلى تطبيق استهلاكاً
                val bytes = app.totalBytes?.toLongOrNull() ?: 0L
                // Example: max 2000 and bytes 500 give 0.25. A later app larger than the first is
                // capped at 1. When max is 0 the division is skipped and the bar stays empty.
                val fraction = if (max > 0L) (bytes.toFloat() / max).coerceIn(0f, 1f) else 0f
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(app.packageName, color = text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        Text(formatBytesLabel(app.totalBytes), color = muted, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(4.dp))
                    Box(
                        Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp))
                            .background(primary.copy(alpha = 0.12f))
                    ) {
                        // The inner box fills that fraction of the track's width. The track's clip
                        // also rounds the filled part's left edge.
                        Box(Modifier.fillMaxWidth(fraction).height(6.dp).background(primary))
                    }
                }
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Shared section heading, start-aligned with a small bottom gap; it is internal, so it can be used
 * outside this file.
 */
@Composable
internal fun CardUsageSection(title: String, color: Color) {
    Text(
        title, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        textAlign = TextAlign.Start,
    )
}

/**
 * When a message is given it replaces the default headline, while the explanatory paragraph below
 * is always shown.
 */
@Composable
private fun CardUsageEmpty(muted: Color, text: Color, message: String?) {
    Column(
        modifier = Modifier.fillMaxSize().padding(top = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            message ?: "لا توجد كروت مسجّل لها استهلاك بعد",
            color = text, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "تظهر هنا الكروت التي استُخدمت من أجهزة عليها تطبيق إشعار، وتُسجَّل تفاصيل استهلاكها تلقائياً.",
            color = muted, fontSize = 13.sp, textAlign = TextAlign.Center,
            lineHeight = 22.sp,
        )
    }
}

/**
 * Returns a dash for null or any string that does not parse as a Long, e.g. "abc" or "12.5". A
 * parsed value, negatives included, goes unchanged to formatBytes.
 */
internal fun formatBytesLabel(raw: String?): String {
    val v = raw?.toLongOrNull() ?: return "—"
    return formatBytes(v)
}
