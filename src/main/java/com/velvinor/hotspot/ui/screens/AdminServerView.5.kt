/*
 * Builds an admin card that restarts the server's services or reboots the machine, and shows the
 * status and history of those requests. A loop keyed on a counter fetches the action snapshot
 * every 2 seconds while any action is pending or running, and every 30 seconds otherwise. Bumping
 * the counter restarts that loop at once. The snapshot decides what the card shows: either a
 * status strip for the first open action, with a cancel link while it has not begun, or the two
 * request buttons, plus up to four finished actions. A button stores the kind and opens a
 * confirmation dialog for host and timing. Confirming passes the request to guardPayment as its
 * trailing lambda, which calls admin.requestServerAction and then refreshes.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.ServerActions
import com.velvinor.hotspot.data.model.ServerHostState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.settings.guardPayment

import kotlinx.coroutines.delay

import java.time.OffsetDateTime

/**
 * بطاقة التحكم بالخادم: إعادة تشغيل الخدمات/الجهاز + ترقيعات الأمان المثبّتة.
 * بعد طلب عملية تُعاد الاستطلاعات كل ثانيتين لمعرفة الاستجابة والنتيجة.
 */
@Composable
private fun ServerControlCard(model: AuthViewModel, brand: Color) {
    val admin = model.platformAdmin
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Latest snapshot from admin.serverActions(). It stays null until the first fetch succeeds, so
    // the banner, status strip and history are hidden until then.
    var actions by remember { mutableStateOf<ServerActions?>(null) }
    // A non-null value both opens the confirmation dialog and supplies the kind string sent to
    // requestServerAction.
    var asking by remember { mutableStateOf<String?>(null) } // "reboot" | "restart_services"
    var whenNow by remember { mutableStateOf(true) }  // true = الآن، false = الليلة 3ص
    // Remembered at card level, so a host picked in one dialog is still selected the next time the
    // dialog opens.
    var selectedHost by remember { mutableStateOf<String?>(null) } // الخادم المختار (null=أول خادم)
    // Set while a cancel or request call is in flight. The cancel link reads it to disable itself.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Key of the polling LaunchedEffect. Changing it cancels the running loop and starts a new one
    // that fetches right away.
    var tick by remember { mutableStateOf(0) }

    // Used after cancel or request so the new state appears now instead of after up to 30 seconds
    // of the slow poll.
    fun refresh() { tick++ }

    // استطلاع: سريع (2ث) ما دام فيه عملية قيد التنفيذ، وبطيء (30ث) بدونها.
    // ينتهي مع خروج المدير من الشاشة (إلغاء الحلقة).
    LaunchedEffect(tick) {
        while (true) {
            // A failed fetch yields null, and the elvis keeps the previous snapshot, so a network
            // error never blanks the card.
            actions = runCatching { admin.serverActions() }.getOrNull() ?: actions
            // The == true turns a null snapshot or null list into false, so with no data the loop
            // polls at the slow 30-second rate.
            val running = actions?.actions?.any { it.status == "pending" || it.status == "running" } == true
            delay(if (running) 2_000 else 30_000)
        }
    }

    // Only the first pending or running action is shown. If the list holds several open actions,
    // the others appear nowhere in this card.
    val open = actions?.actions?.firstOrNull { it.status == "pending" || it.status == "running" }

    SrvCard("التحكم بالخادم") {
        // تحذير إعادة التشغيل المعلّقة
        if (actions?.rebootRequired == true) {
            // Shown only when rebootRequired is exactly true; a null snapshot or null flag hides
            // it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(SevWarning.copy(alpha = 0.14f))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Warning, null, Modifier.size(20.dp), tint = SevWarning)
                Spacer(Modifier.width(8.dp))
                Text(
                    "فيه تحديثات أمنية مثبتة تنتظر إعادة تشغيل السيرفر لتعمل.",
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(10.dp))
        }

        // While an action is open the two request buttons are replaced by the status strip, so a
        // second request cannot be started from this card.
        if (open != null) {
            // عملية مفتوحة — شريط حالة مع إلغاء إن كانت مجدولة لم تبدأ بعد
            val color = if (open.status == "running") SevNotice else SevWarning
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(color.copy(alpha = 0.12f))
                    .padding(12.dp),
            ) {
                // اسم العملية + الخادم المستهدف (يظهر فقط عند >1 خادم)
                val hostSuffix = if ((actions?.hosts?.size ?: 0) > 1) " · " + (open.host ?: "") else ""
                // hostSuffix appends " · host" only when the snapshot lists more than one host; a
                // null host gives an empty name.
                Text(open.label + hostSuffix, color = color, fontSize = 14.5.sp, fontWeight = FontWeight.ExtraBold)
                // runAt is parsed as an ISO-8601 date-time with offset. The action counts as
                // started when runAt is at most 5 seconds ahead of now. For example, runAt 3
                // seconds away gives true, which shows "starts within seconds" and hides cancel. A
                // null or unparsable runAt gives false.
                val started = runCatching { OffsetDateTime.parse(open.runAt).toInstant().toEpochMilli() <= System.currentTimeMillis() + 5_000 }
                    .getOrDefault(false)
                // Running reboot, running services restart, pending-but-imminent, and scheduled
                // each get their own line. Only the scheduled case formats runAt as weekday and
                // time.
                Text(
                    if (open.status == "running")
                        if (open.kind == "reboot") "السيرفر يعيد التشغيل الآن… يرجع خلال دقيقتين تقريباً" else "جاري إعادة التشغيل الآن…"
                    else if (started) "يبدأ خلال ثوانٍ…" else "مجدولة: ${eventTime(open.runAt, "EEEE h:mm a")}",
                    fontSize = 12.5.sp,
                )
                // Cancel is offered only for a pending action whose start is more than 5 seconds
                // away, per the started check above.
                if (open.status == "pending" && !started) {
                    Text(
                        "إلغاء",
                        Modifier
                            .padding(top = 6.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(enabled = !busy) {
                                // Set before launching so a second tap cannot send a duplicate
                                // cancel while the first is in flight.
                                busy = true
                                scope.launchCatching {
                                    try {
                                        // A null id returns from the coroutine without calling the
                                        // API or setting a message. The finally block still clears
                                        // busy.
                                        admin.cancelServerAction(open.id ?: return@launchCatching)
                                        message = "تم إلغاء العملية"
                                        refresh()
                                    } finally {
                                        busy = false
                                    }
                                }
                            }
                            .padding(6.dp),
                        color = SevCritical, fontWeight = FontWeight.Bold,
                    )
                }
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Services restart always preselects "now" in the dialog.
                ControlButton(
                    "إعادة تشغيل الخدمات", "الـ API والعامل · ثوانٍ",
                    color = SevNotice, modifier = Modifier.weight(1f),
                    onClick = { asking = "restart_services"; whenNow = true },
                )
                // Reboot preselects the 3 AM slot when the snapshot says a reboot is already
                // required, and "now" otherwise.
                ControlButton(
                    "إعادة تشغيل السيرفر", "الجهاز كامل · دقيقتين",
                    color = SevCritical, modifier = Modifier.weight(1f),
                    onClick = { asking = "reboot"; whenNow = actions?.rebootRequired != true },
                )
            }
        }

        // Shows the result of the last cancel or request. It stays until it is overwritten, since
        // nothing here clears it.
        message?.let { Text(it, Modifier.padding(top = 8.dp), color = brand, fontSize = 12.5.sp) }

        // سجلّ العمليات الأخيرة (المنتهية)
        val recent = actions?.actions?.filter { it.status != "pending" && it.status != "running" }?.take(4)
        // Finished actions are taken in the order the server returned them, capped at four.
        if (!recent.isNullOrEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text("آخر العمليات", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), fontSize = 12.sp)
            // Only "done" and "failed" have their own label. Every other finished status is shown
            // as cancelled.
            recent.forEach { item ->
                val (txt, col) = when (item.status) {
                    "done" -> "تمت" to AdminOk
                    "failed" -> "فشلت" to SevCritical
                    else -> "أُلغيت" to SevInfo
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(item.label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // الوقت · من طلبها · النتيجة
                        val details = listOfNotNull(eventTime(item.finishedAt ?: item.requestedAt, "d/M h:mm a"), item.requestedBy, item.result).joinToString(" · ")
                        // The time falls back from finishedAt to requestedAt. listOfNotNull drops
                        // null parts, so a missing requester or result leaves no empty " · "
                        // segment.
                        Text(details, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), fontSize = 11.5.sp, maxLines = 2)
                    }
                    AdminPill(txt, col)
                }
            }
        }
    }

    // حوار التأكيد
    val kind = asking
    // kind is a local copy of asking. The confirm handler resets asking to null before its
    // coroutine runs, and the request still needs the captured kind.
    if (kind != null) {
        val isReboot = kind == "reboot"
        AlertDialog(
            onDismissRequest = { asking = null },
            title = {
                Column {
                    Icon(if (isReboot) Icons.Rounded.PowerSettingsNew else Icons.Rounded.Refresh, null, Modifier.size(36.dp), tint = if (isReboot) SevCritical else SevNotice)
                    Spacer(Modifier.height(12.dp))
                    Text(if (isReboot) "إعادة تشغيل السيرفر" else "إعادة تشغيل الخدمات", fontWeight = FontWeight.ExtraBold)
                }
            },
            text = {
                Column {
                    Text(
                        if (isReboot)
                            "يتوقف التطبيق لكل المستخدمين تقريباً دقيقتين ثم يرجع تلقائياً. العمليات الجارية لحظتها قد تحتاج إعادة."
                        else
                            "يُعاد تشغيل الـ API والعامل الخلفي. انقطاع بسيط لثوانٍ، مفيد لو صار بطء أو تعليق.",
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                    )
                    // اختيار الخادم (يختفي عند خادم واحد)
                    val hosts: List<ServerHostState> = actions?.hosts ?: emptyList()
                    // The host picker appears only with two or more hosts. With one host the
                    // request falls back to that host at the request call.
                    if (hosts.size > 1) {
                        Spacer(Modifier.height(12.dp))
                        Text("السيرفر", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp)
                        Spacer(Modifier.height(6.dp))
                        // With nothing picked, the first host is highlighted. This matches the
                        // fallback used when sending the request, so the shown choice and the sent
                        // host agree.
                        val sel = selectedHost ?: hosts.first().host
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            hosts.forEach { h ->
                                val selected = sel == h.host
                                // The warning mark flags each host whose own rebootRequired is
                                // true, independent of the card-level flag.
                                Text(
                                    h.host + if (h.rebootRequired) " ⚠" else "",
                                    Modifier
                                        .clip(RoundedCornerShape(50))
                                        .background(if (selected) brand else brand.copy(alpha = 0.12f))
                                        .clickable { selectedHost = h.host }
                                        .padding(horizontal = 14.dp, vertical = 8.dp),
                                    color = if (selected) Color.White else brand,
                                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // اختيار التوقيت
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // true maps to "now" and false to "tonight" in the requestServerAction
                        // call below.
                        listOf(true to "الآن", false to "الليلة 3:00 فجراً").forEach { (opt, lbl) ->
                            val selected = whenNow == opt
                            Text(
                                lbl,
                                Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(if (selected) brand else brand.copy(alpha = 0.12f))
                                    .clickable { whenNow = opt }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                color = if (selected) Color.White else brand,
                                fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        asking = null
                        guardPayment(
                            context,
                            { message = it },
                            actionLabel = if (isReboot) "تأكيد إعادة تشغيل السيرفر" else "تأكيد إعادة تشغيل الخدمات",
                            whenLabel = if (whenNow) "الآن" else "الليلة 3:00",
                        ) {
                            busy = true
                            scope.launchCatching {
                                try {
                                    // The host is the picked host, else the snapshot's first host,
                                    // else null when no hosts are listed.
                                    val res = admin.requestServerAction(kind, if (whenNow) "now" else "tonight", selectedHost ?: actions?.hosts?.firstOrNull()?.host)
                                    // A failure appends the server's message after a colon only
                                    // when that message is not blank; otherwise the generic
                                    // failure text stands alone.
                                    message = if (res.ok) "تم الجدولة"
                                              else "تعذّرت الجدولة${if (res.message.isNotBlank()) ": " + res.message else ""}"
                                    // Restarting the poll lets the newly scheduled action show up
                                    // as the open status strip almost at once.
                                    refresh()
                                } finally {
                                    // In finally so busy clears even when requestServerAction
                                    // throws and launchCatching handles the error.
                                    busy = false
                                }
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = if (isReboot) SevCritical else brand),
                ) {
                    Text("تأكيد")
                }
            },
            dismissButton = { TextButton(onClick = { asking = null }) { Text("تراجع") } },
        )
    }
}
