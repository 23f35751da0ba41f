/*
 * Renders feed items as cards grouped under day headings, beneath a row of filter chips.
 * NotificationFeedList keeps the items that match the selected FeedFilter. It then draws
 * FeedFilterRow, an optional clear-all button guarded by a confirmation dialog, and either
 * FeedFilterEmptyState or one FeedCard per visible item. Kind strings such as "wallet_entry"
 * choose each card's accent, icon and label through the String extensions, and FeedFilter.accent
 * reuses feedAccent so chips share the card colours. Deleting and clearing are only reported
 * upward through callbacks; the sole local state is the dialog flag.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ConfirmationNumber
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.FeedItem
import com.velvinor.hotspot.ui.FeedFilter
import com.velvinor.hotspot.ui.theme.appear

/** الإشعارات والتنبيهات توضع كقائمة بطاقات بأزمنة نسبية تحت فلاتر. */
@Composable
fun NotificationFeedList(
    items: List<FeedItem>,
    filter: FeedFilter,
    onFilter: (FeedFilter) -> Unit,
    brand: Color,
    text: Color,
    muted: Color,
    onDelete: ((String) -> Unit)? = null,
    onClearAll: (() -> Unit)? = null,
) {
    // Remembered so an open dialog survives recomposition; every dialog path (confirm, cancel,
    // outside dismiss) sets it back to false.
    var confirmClear by remember { mutableStateOf(false) }
    // Filtering keeps the incoming order and nothing here sorts, so day headers only group
    // correctly when items of the same day arrive next to each other.
    val visible = items.filter { filter.matches(it.kind) }

    Column(modifier = Modifier.fillMaxWidth()) {
        FeedFilterRow(filter, onFilter, brand, muted)

        // Tests items rather than visible, so the button still shows when the current filter hides
        // everything; without a callback or items, the spacer keeps the same top gap.
        if (onClearAll != null && items.isNotEmpty()) {
            TextButton(
                onClick = { confirmClear = true },
                modifier = Modifier.align(Alignment.End),
            ) { Text("مسح كل الإشعارات", color = muted, fontSize = 13.sp) }
        } else {
            Spacer(Modifier.height(18.dp))
        }

        // Confirm closes the dialog before calling onClearAll; the safe call is needed because the
        // captured parameter is nullable even though the button only appears when it is set.
        if (confirmClear) {
            AlertDialog(
                onDismissRequest = { confirmClear = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmClear = false
                        onClearAll?.invoke()
                    }) { Text("مسح الكل") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmClear = false }) { Text("إلغاء") }
                },
                title = { Text("مسح كل الإشعارات؟") },
                text = { Text("سيتم حذف كل الإشعارات نهائياً دون إمكانية استرجاعها.") },
            )
        }

        // return@Column leaves only the Column content, skipping the cards and the trailing 24dp
        // spacer.
        if (visible.isEmpty()) {
            FeedFilterEmptyState(filter, muted, text)
            return@Column
        }

        // A plain local rather than state, rebuilt on each recomposition; the loop runs top to
        // bottom in one pass, so comparing with the previous item is enough. Example: two items
        // from today then one from yesterday give "اليوم" before the first card and "أمس" before
        // the third.
        var lastDay: String? = null
        visible.forEachIndexed { index, item ->
            // فاصل يومي بين البطاقات.
            val day = item.createdAt.feedDay()
            if (day != lastDay) {
                // The first header gets no top padding because the button or spacer above already
                // provides the gap; later headers get 8dp on top of the 10dp card spacer.
                Text(day,
                    modifier = Modifier.padding(start = 4.dp, top = if (index == 0) 0.dp else 8.dp, bottom = 8.dp),
                    color = muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                lastDay = day
            }
            // The card's position in the visible list is passed to appear.
            Box(modifier = Modifier.appear(index)) {
                FeedCard(item, brand, text, muted, onDelete)
            }
            Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one chip per FeedFilter entry in declaration order; tapping any chip, including the active
 * one, calls onFilter, and the caller decides what changes.
 */
@Composable
private fun FeedFilterRow(
    filter: FeedFilter,
    onFilter: (FeedFilter) -> Unit,
    brand: Color,
    muted: Color,
) {
    // Remembered so the horizontal offset is kept across recompositions when the selected filter
    // changes.
    val scroll = rememberScrollState()
    // يمرّر أفقياً عند ضيق العرض.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scroll),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FeedFilter.entries.forEach { option ->
            val active = option == filter
            // Taken from FeedFilter.accent so an active chip uses the same colour as cards of the
            // matching kind.
            val accent = option.accent(brand)
            Surface(
                modifier = Modifier
                    .border(
                        width = 1.dp,
                        color = if (active) accent.copy(alpha = 0.45f) else muted.copy(alpha = 0.25f),
                        shape = RoundedCornerShape(20.dp),
                    )
                    .clickable { onFilter(option) },
                shape = RoundedCornerShape(20.dp),
                color = if (active) accent.copy(alpha = 0.14f) else Color.Transparent,
            ) {
                Text(option.label,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                    color = if (active) accent else muted,
                    fontSize = 13.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Medium)
            }
        }
    }
}

/**
 * Unread items get an accent-tinted background and border, read ones the theme surface and
 * outline; the unread dot further down follows the same flag.
 */
@Composable
private fun FeedCard(
    item: FeedItem,
    brand: Color,
    text: Color,
    muted: Color,
    onDelete: ((String) -> Unit)? = null,
) {
    val accent = item.kind.feedAccent(brand)
    val shape = RoundedCornerShape(20.dp)
    // IntrinsicSize.Min fixes the row height to its content, which lets the side stripe's
    // fillMaxHeight match the card's height instead of measuring with no height bound.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(androidx.compose.foundation.layout.IntrinsicSize.Min)
            .clip(shape)
            .background(if (item.unread) accent.copy(alpha = 0.07f) else MaterialTheme.colorScheme.surface)
            .border(1.dp,
                if (item.unread) accent.copy(alpha = 0.35f) else MaterialTheme.colorScheme.outline,
                shape),
    ) {
        // شريط جانبي ملوّن حسب نوع الإشعار.
        Box(modifier = Modifier.width(4.dp).fillMaxHeight().background(accent))
        // weight(1f) gives this inner row all the width left after the 4dp stripe.
        Row(modifier = Modifier
            .weight(1f)
            .padding(14.dp)) {
        // أيقونة في حاوية ملوّنة لسهولة التمييز بصرياً.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(item.kind.feedIcon(), contentDescription = null, tint = accent, modifier = Modifier.size(24.dp))
        }
        Spacer(Modifier.width(12.dp))
        // Weighted so long text wraps inside the remaining width instead of pushing past the icon
        // box.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // The title takes the free width so the time and the unread dot stay at the row's
                // end.
                Text(item.title, color = text, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f), lineHeight = 21.sp)
                // A missing createdAt shows an empty string instead of a relative time.
                Text(item.createdAt?.let { relativeSyncText(it) } ?: "",
                    color = muted.copy(alpha = 0.85f), fontSize = 11.sp)
                if (item.unread) {
                    Spacer(Modifier.width(6.dp))
                    Box(modifier = Modifier.size(9.dp).clip(CircleShape).background(accent))
                }
            }
            Spacer(Modifier.height(4.dp))
            // Decimal amounts in the body are reformatted before display; see prettyAmounts.
            Text(prettyAmounts(item.body), color = muted, fontSize = 13.5.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.kind.feedKindLabel(),
                    color = accent, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(accent.copy(alpha = 0.12f))
                        .padding(horizontal = 9.dp, vertical = 3.dp))
                // A wallet entry without a network name falls back to "الإدارة"; other kinds
                // without one show no name at all.
                val net = item.networkName ?: if (item.kind == "wallet_entry") "الإدارة" else null
                if (net != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(net, color = muted, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                }
                // The weighted spacer pushes the delete button to the trailing edge; with no
                // onDelete the button is left out.
                Spacer(Modifier.weight(1f))
                if (onDelete != null) {
                    IconButton(
                        onClick = { onDelete(item.id) },
                        modifier = Modifier.size(28.dp),
                    ) {
                        Icon(
                            Icons.Rounded.Close,
                            contentDescription = "حذف الإشعار",
                            tint = muted,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }
        }
        }
    }
}

/** اسم اليوم/التاريخ العربي لفاصل المجموعات */
private fun String?.feedDay(): String {
    // Parses an ISO-8601 timestamp with offset and moves it to the device zone before taking the
    // date, so an entry just before local midnight counts for the local day, not the server's.
    val date = this?.let {
        runCatching { java.time.OffsetDateTime.parse(it).atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDate() }
            .getOrNull()
    } ?: return "سابقاً"
    // Uses the same system zone as the conversion above. Example: with today the 10th, a date of
    // the 10th gives "اليوم", the 9th gives "أمس", and the 8th is formatted with the pattern
    // below.
    val today = java.time.LocalDate.now()
    return when (date) {
        today -> "اليوم"
        today.minusDays(1) -> "أمس"
        else -> date.format(java.time.format.DateTimeFormatter.ofPattern("EEEE d MMMM", java.util.Locale("ar")))
    }
}

/** أيقونة كل نوع إشعار — مع تمييز stock_depleted بأيقونة تحذير صريحة. */
private fun String.feedIcon(): androidx.compose.ui.graphics.vector.ImageVector = when (this) {
    "stock_depleted" -> Icons.Rounded.WarningAmber
    "stock_added" -> Icons.Rounded.ConfirmationNumber
    "platform_announcement" -> Icons.Rounded.Campaign
    "wallet_entry" -> Icons.Rounded.AccountBalanceWallet
    else -> Icons.Rounded.NotificationsActive
}

/**
 * Both texts depend on the selected filter; the first when has no else, so adding a FeedFilter
 * entry will not compile until it gets a message here.
 */
@Composable
private fun FeedFilterEmptyState(filter: FeedFilter, muted: Color, text: Color) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 34.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("🔔", fontSize = 34.sp)
        Spacer(Modifier.height(12.dp))
        Text(
            when (filter) {
                FeedFilter.All -> "لا توجد إشعارات بعد"
                FeedFilter.Wallet -> "لا توجد حركات على محفظتك"
                FeedFilter.Platform -> "لا توجد أخبار من البرنامج"
                FeedFilter.Stock -> "لا توجد أخبار عن الكروت"
                FeedFilter.Alerts -> "لا توجد تنبيهات لكرتك"
            },
            color = text,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // Only Wallet and Stock have their own hint; every other filter shares the general text.
        Text(
            when (filter) {
                FeedFilter.Wallet -> "كل إيداع أو خصم على محفظتك يظهر هنا مع الرصيد بعده والبيان."
                FeedFilter.Stock -> "أضف الشبكات التي تهمك إلى المفضلة، وسننبهك فور إضافة كروت جديدة أو نفادها."
                else -> "سيظهر هنا كل جديد يخص حسابك وشبكاتك."
            },
            color = muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 18.dp),
            lineHeight = 21.sp,
        )
    }
}

// ---------- الألوان والأيقونات ----------

fun String.feedAccent(brand: Color): Color = when (this) {
    "stock_depleted" -> Color(0xFFD9822B)
    "stock_added" -> Color(0xFF18A75F)
    "platform_announcement" -> brand
    "wallet_entry" -> Color(0xFF14A37F)
    else -> Color(0xFF2F6FB5)
}

private fun String.feedGlyph(): String = when (this) {
    "stock_depleted" -> "⚠️"
    "stock_added" -> "🎫"
    "platform_announcement" -> "📣"
    "wallet_entry" -> "💰"
    else -> "🔔"
}

/**
 * Any kind not listed, including "card_alert", gets the generic alert label, the same fallback
 * that feedIcon and feedAccent use.
 */
private fun String.feedKindLabel(): String = when (this) {
    "stock_depleted" -> "نفدت الكمية"
    "stock_added" -> "كروت جديدة"
    "platform_announcement" -> "من البرنامج"
    "wallet_entry" -> "حركة مالية"
    else -> "تنبيه كرت"
}

// ---------- التبويبات ----------

private fun FeedFilter.accent(brand: Color): Color = when (this) {
    // All has no kind of its own, so it uses brand directly.
    FeedFilter.All -> brand
    FeedFilter.Wallet -> "wallet_entry".feedAccent(brand)
    FeedFilter.Platform -> "platform_announcement".feedAccent(brand)
    FeedFilter.Stock -> "stock_added".feedAccent(brand)
    // "card_alert" has no branch in feedAccent, so this chip gets that function's fallback colour,
    // the same one cards with unlisted kinds use.
    FeedFilter.Alerts -> "card_alert".feedAccent(brand)
}

// ---------- تسعير مقروء ----------

private val amountPattern = Regex("""(?<![\w\-.])(\d+)\.(\d{2})(?![\d])""")

/**
 * Matches whole numbers with exactly two decimals that are not preceded by a word character,
 * hyphen or dot and not followed by a digit. Example: "1500.00" becomes "1,500" and "12345.50"
 * becomes "12,345.50". "-3.25", "v2.10" and "1.234" are left alone.
 */
fun prettyAmounts(text: String): String = amountPattern.replace(text) { match ->
    val major = match.groupValues[1]
    val minor = match.groupValues[2]
    // toLongOrNull returns null when the integer part is too large for a Long, and the original
    // text is then kept unchanged.
    val n = major.toLongOrNull() ?: return@replace match.value
    // Locale.US is passed so the grouping uses commas and Latin digits whatever the device locale
    // is.
    val grouped = "%,d".format(java.util.Locale.US, n)
    // A zero fraction is dropped; any other two digits are kept after a dot.
    if (minor == "00") grouped else "$grouped.$minor"
}
