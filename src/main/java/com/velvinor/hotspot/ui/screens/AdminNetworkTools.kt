/*
 * Admin-facing Compose pieces for reviewing a platform network: a collapsible readiness checklist,
 * status pills for non-default controls, a dialog that edits those controls, and a warning shown
 * before approving an incomplete network. All of them read state from `PlatformNetwork` or
 * `NetworkReadiness` and share the three status colors declared at the top. They write nothing
 * back themselves: the controls dialog keeps local edit state and hands every value to `onSave`,
 * while the approve dialog only forwards `onApprove` or `onDismiss`. Amber marks a setting that
 * differs from the default or a near-ready state, and red marks something paused or missing.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.NetworkReadiness
import com.velvinor.hotspot.data.model.PlatformNetwork

/**
 * Status palette reused by every composable below: green for ready or ok items, amber for
 * deviations or one missing step, red for pauses or several missing steps.
 */
val ReadyGreen = Color(0xFF1FA35C)
val ReadyAmber = Color(0xFFF59E0B)
val ReadyRed = Color(0xFFE5484D)

/**
 * كتلة "جاهزية التشغيل" — شريط قابل للطيّ. الشارة تقول جاهزة/ناقصة، وعند التوسيع
 * يظهر بند بكل حالاته حتى غير المطلوبة (حتى لا يُخفى شيء عن الأدمن).
 */
@Composable
fun NetworkReadinessBlock(readiness: NetworkReadiness, initialExpanded: Boolean) {
    // Expansion is remembered without keys, so `initialExpanded` only seeds the first composition;
    // later changes to the argument do not collapse or expand an already shown block.
    var expanded by remember { mutableStateOf(initialExpanded) }
    // Not ready with zero or one missing step gives amber, and two or more give red. For example,
    // missing = [a, b, c] is red, and missing = [a] is amber.
    val accent = when {
        readiness.ready -> ReadyGreen
        readiness.missing.size <= 1 -> ReadyAmber
        else -> ReadyRed
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(accent.copy(alpha = 0.09f))
            .border(1.dp, accent.copy(alpha = 0.22f), RoundedCornerShape(14.dp))
    ) {
        // رأس قابل للضغط: النقطة الملوّنة + الملخص + العدّاد + السهم
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Small dot in the accent color, so the state reads even before the text is parsed.
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(accent)
            )
            Spacer(Modifier.width(8.dp))
            // The weight lets the summary column take the leftover width, which pushes the counter
            // and arrow to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    if (readiness.ready) "جاهزة للاعتماد"
                    else "ناقصها ${readiness.missing.size} من الخطوات المطلوبة",
                    color = accent, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold
                )
                // The one-line list of missing steps shows only while collapsed, because the
                // expanded list below already names each one.
                if (!readiness.ready && readiness.missing.isNotEmpty() && !expanded) {
                    Text(
                        readiness.missing.joinToString("، "),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
            }
            // The text is wrapped in the Unicode isolate marks LRI and PDI so "done/total" keeps
            // left-to-right order inside right-to-left text. For example, it shows 3/5 rather than
            // being reordered.
            Text("\u2066${readiness.done}/${readiness.total}\u2069", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Icon(
                if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                null, tint = accent
            )
        }
        // التفاصيل الكاملة — كل البنود بحالاتها، وغير المطلوبة تظهر خافتة
        AnimatedVisibility(visible = expanded) {
            // This lists every item, optional ones included, not only the missing ones.
            Column(
                Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Items render in the order the readiness object supplies them.
                readiness.items.forEach { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // An ok item is green whatever its requirement. A failed required item is
                        // red, and a failed optional item is drawn in muted onSurface so it does
                        // not read as a blocker.
                        val c = when {
                            item.ok -> ReadyGreen
                            item.required -> ReadyRed
                            else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                        }
                        // Ok items get a solid green circle with a white check. Failed items get a
                        // 12% tint of their color with an X in the full color.
                        Box(
                            Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(if (item.ok) c else c.copy(alpha = 0.12f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                if (item.ok) Icons.Rounded.Check else Icons.Rounded.Close,
                                null,
                                Modifier.size(13.dp),
                                tint = if (item.ok) Color.White else c
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            // Optional items get a suffix appended to the label; required items
                            // show the label alone.
                            Text(
                                item.label + if (!item.required) " · اختياري" else "",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                            )
                            // The hint line is skipped when it is null, empty or whitespace-only,
                            // so no blank gap appears under the label.
                            if (!item.hint.isNullOrBlank()) {
                                Text(
                                    item.hint,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                    fontSize = 11.5.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * شارات صغيرة تقول إن هذه الشبكة فيها تحكّم مفعّل (مو اعتيادية).
 * لا تظهر شيء إذا الشبكة عادية تماماً.
 */
@Composable
fun NetworkControlBadges(network: PlatformNetwork) {
    // When the network has no controls object at all, nothing is drawn.
    val c = network.controls ?: return
    // The default state is both sales kinds running, `user_manager` auth and broadband enabled;
    // any one deviation shows the row.
    val normal = !c.cardSalesPaused && !c.subscriptionsPaused &&
        c.authSystem == "user_manager" && c.broadbandEnabled
    if (normal) return
    Row(
        Modifier.padding(top = 8.dp, bottom = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // At most one auth pill can show, since `authSystem` is compared against two distinct
        // values. `user_manager` itself never gets a pill.
        if (c.authSystem == "external_radius") AdminPill("راديوس خارجي", ReadyAmber)
        if (c.authSystem == "hotspot_local") AdminPill("هوتسبوت محلي", ReadyAmber)
        if (!c.broadbandEnabled) AdminPill("بدون اشتراك منزلي", ReadyAmber)
        // The pause pills use red while the configuration pills use amber, which sets halted sales
        // apart from a different setup.
        if (c.cardSalesPaused) AdminPill("بيع الكروت موقوف", ReadyRed)
        if (c.subscriptionsPaused) AdminPill("الاشتراكات المنزلية موقوفة", ReadyRed)
    }
}

/**
 * حوار تحكّم الشبكة (مفاتيح منفصلة لتوقيف البيع/الاشتراك من دون إقفال الشبكة).
 */
@Composable
fun NetworkControlsDialog(
    network: PlatformNetwork,
    onDismiss: () -> Unit,
    onSave: (cardsPaused: Boolean, subsPaused: Boolean, note: String, broadband: Boolean, authSystem: String) -> Unit
) {
    // `cur` may be null. Every field below then falls back to the same defaults that
    // `NetworkControlBadges` treats as normal.
    val cur = network.controls
    // These states are remembered without keys, so they are seeded once when the dialog enters
    // composition and keep the user's edits across recompositions.
    var cards by remember { mutableStateOf(cur?.cardSalesPaused ?: false) }
    var subs by remember { mutableStateOf(cur?.subscriptionsPaused ?: false) }
    var note by remember { mutableStateOf(cur?.note ?: "") }
    var broadband by remember { mutableStateOf(cur?.broadbandEnabled ?: true) }
    var authSystem by remember { mutableStateOf(cur?.authSystem ?: "user_manager") }

    // This is recomputed on every recomposition and gates the save button. The note is compared
    // after `trim()`, so adding only surrounding spaces does not count. For example, stored "abc"
    // and typed "abc " gives false.
    val changed = cards != (cur?.cardSalesPaused ?: false) ||
        subs != (cur?.subscriptionsPaused ?: false) ||
        note.trim() != (cur?.note ?: "") ||
        broadband != (cur?.broadbandEnabled ?: true) ||
        authSystem != (cur?.authSystem ?: "user_manager")

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("التحكم في ${network.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "يوقف جزء من الشبكة بدون ما يوقفها كلها. الزبائن يقدرون يدخلون ويشوفون كروتهم عادي.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 13.sp
                )
                // This switch toggles `cards`, the first argument passed to `onSave`.
                ControlSwitch(
                    "إيقاف بيع الكروت",
                    "لا أحد يقدر يشتري كروت هذه الشبكة، ولا نقاط البيع.",
                    cards
                ) { cards = it }
                Text("نظام الشبكة", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Each pair is a stored key and a display label. Tapping a chip stores the
                    // key, and only one chip is selected because each compares against the single
                    // `authSystem` value.
                    listOf(
                        "user_manager" to "يوزرمنجر",
                        "external_radius" to "راديوس خارجي",
                        "hotspot_local" to "هوتسبوت محلي"
                    ).forEach { (k, l) ->
                        FilterChip(selected = authSystem == k, onClick = { authSystem = k }, label = { Text(l) })
                    }
                }
                // The switch reads inverted: it is on when broadband is off, and the callback
                // flips the value back before storing it.
                ControlSwitch(
                    "خدمة الاشتراك المنزلي غير متوفرة",
                    "تخفي الشبكة من قائمة الاشتراك المنزلي وتمنع باقات البرودباند. للشبكات اللي ما تستخدم اليوزرمنجر.",
                    !broadband
                ) { broadband = !it }
                // This switch toggles `subs`, the second argument passed to `onSave`.
                ControlSwitch(
                    "إيقاف الاشتراكات المنزلية (البرودباند)",
                    "يوقف التجديد وربط حسابات PPPoE الجديدة.",
                    subs
                ) { subs = it }
                // Input is cut to its first 300 characters on every change, so pasting longer text
                // keeps only the head.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(300) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { },
                    minLines = 2
                )
            }
        },
        confirmButton = {
            Button(
                enabled = changed,
                onClick = { onSave(cards, subs, note, broadband, authSystem) }
            ) { }
        },
        dismissButton = { TextButton(onClick = onDismiss) { } }
    )
}

/**
 * The whole row toggles through `onChange(!checked)`, and the inner Switch reports its new value
 * through the same callback, so both paths yield the same result.
 */
@Composable
private fun ControlSwitch(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // A checked switch tints the row red at 8% alpha; an unchecked one uses onSurface at 4% alpha.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background((if (checked) ReadyRed else MaterialTheme.colorScheme.onSurface).copy(alpha = if (checked) 0.08f else 0.04f))
            .clickable { onChange(!checked) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text column takes the free width, which pins the Switch to the row's end.
        Column(Modifier.weight(1f)) {
            // The title turns red while checked, matching the row tint.
            Text(title, color = if (checked) ReadyRed else MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp)
        }
        // The spacer keeps the subtitle from running into the switch.
        Spacer(Modifier.width(8.dp))
        // `onChange` is passed straight through, so the Switch hands over the new checked value.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** تحذير قبل اعتماد شبكة ناقصة — بدل ما تنعرض للزبائن بخطوات ناقصة. */
@Composable
fun ApproveNotReadyDialog(network: PlatformNetwork, onDismiss: () -> Unit, onApprove: () -> Unit) {
    // With no readiness data, the list is empty and the dialog shows only its text.
    val missing = network.readiness?.missing ?: emptyList()
    // Approve sits on a plain TextButton and dismiss on the filled Button, so the visual emphasis
    // falls on backing out.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // This line leads into the list of missing steps.
                Text("لو اعتمدتها الحين بتظهر للزبائن وهي ناقصة:", fontSize = 14.sp)
                // Each missing step is drawn as its own red bullet line, in the order the
                // readiness data gives.
                missing.forEach { Text("• $it", color = ReadyRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                // The spacer separates the bullet list from the closing advice.
                Spacer(Modifier.height(4.dp))
                // This muted text tells the admin the owner sees the same list and suggests
                // waiting for them to complete it.
                Text(
                    "الأفضل تنتظر صاحب الشبكة يكمّلها. هو يشوف نفس القائمة في لوحته.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 12.5.sp
                )
            }
        },
        confirmButton = { TextButton(onClick = onApprove) { } },
        dismissButton = { Button(onClick = onDismiss) { } }
    )
}
