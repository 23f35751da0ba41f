/*
 * Shows a modal four-step guide to topping up an account, with one step per page. The page index
 * lives in local state; it picks the icon, title and text from a fixed list and drives the
 * progress dots and the buttons below them. When the supplied info is enabled, a card of amounts
 * formatted by money appears above the steps, and the last page's button calls onTopUp instead of
 * dismissing. PulsingIcon, AmountRow and Dots are stateless helpers that draw parts of the dialog
 * from the values passed to them.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** شاشة مساعدة بصرية مستقلة توضح "كيف أشحن حسابي؟" خطوة بخطوة. */
@Composable
fun TopupGuideDialog(
    info: TopupGuideInfo,
    brand: Color,
    onTopUp: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The list is remembered without keys, so it is built once while the dialog stays in
    // composition; its size sets the page range and the number of dots.
    val steps = remember {
        listOf(
            GuideStep(
                icon = Icons.Rounded.AccountBalance,
                title = "اختر البنك",
                desc = "من المحفظة اضغط «شحن الرصيد» واختر البنك اللي تحوّل منه. يظهر لك رقم الحساب واسم صاحبه.",
            ),
            GuideStep(
                icon = Icons.Rounded.SwapHoriz,
                title = "حوّل المبلغ",
                desc = "من تطبيق بنكك حوّل المبلغ لنفس رقم الحساب. اضغط «نسخ» عشان ما تغلط في الرقم.",
            ),
            GuideStep(
                icon = Icons.Rounded.Receipt,
                title = "أرسل السند",
                desc = "خذ صورة السند أو شاركه من تطبيق البنك إلى إشعار، واكتب المبلغ والاسم اللي حوّلت به.",
            ),
            GuideStep(
                icon = Icons.Rounded.CheckCircle,
                title = "ارجع واشترِ",
                desc = "أول ما تراجع الإدارة الطلب ينضاف الرصيد ويوصلك إشعار. بعدها ارجع واشترِ كرتك.",
            ),
        )
    }
    // Plain remember, not rememberSaveable, so the guide starts again at page 0 whenever the
    // dialog leaves and re-enters composition.
    var page by remember { mutableIntStateOf(0) }
    // The last valid index is last - 1, so with four steps it is 3; the button row below keeps
    // page within 0..3, which keeps every steps[page] lookup in bounds.
    val last = steps.size

    // Turning off the platform default width lets the Surface's own modifiers set its width: the
    // full screen width minus 20dp on each side.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // The column scrolls, so the amount card and long step text stay reachable on short
            // screens or with large font scaling.
            Column(
                modifier = Modifier.padding(22.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // زر إغلاق
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    IconButton(onClick = { onDismiss() }, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Rounded.Close, contentDescription = "إغلاق", modifier = Modifier.size(20.dp))
                    }
                }

                // The icon follows the current page, so it changes with every back or next tap
                // while the pulse animation keeps running.
                PulsingIcon(steps[page].icon, brand)
                Spacer(Modifier.height(18.dp))

                // بطاقة الخطوة (تختفي عند عدم توفر معلومات التحويل)
                if (info.enabled) {
                    // This card and the transfer line below appear only when info.enabled is true;
                    // otherwise the guide shows just the generic steps.
                    GlassCard(brand, Modifier.fillMaxWidth(), radius = 16.dp) {
                        Column(Modifier.padding(14.dp)) {
                            AmountRow("قيمة الكارت", money(info.cardPrice), MaterialTheme.colorScheme.onSurface)
                            AmountRow("أقل مبلغ للشحن", money(info.minTopup), brand)
                            AmountRow("الحد اليومي", money(info.dailyLimit), brand)
                            // The fee row appears only when hasBank is true, and it is the only
                            // row drawn with the emphasized, larger style.
                            if (info.hasBank) AmountRow("رسوم تدفعها", money(info.bankFee), brand, emphasized = true)
                        }
                    }
                    // The bold transfer amount uses the same hasBank condition as the fee row, so
                    // the two appear or disappear together.
                    if (info.hasBank) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "حوّل ${money(info.targetAmount)} ر.",
                            color = brand,
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 22.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                }

                Text(
                    steps[page].title,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                // The counter is one-based for display: page 0 reads as step 1 of 4, and page 3
                // reads as step 4 of 4.
                val s = "الخطوة ${page + 1} من ${steps.size}"
                Text(
                    s,
                    color = brand,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    steps[page].desc,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )

                Spacer(Modifier.height(18.dp))
                // نقاط التقدّم
                Dots(count = steps.size, active = page, color = brand)
                Spacer(Modifier.height(18.dp))

                // الأزرار: رجوع / تالي / ابدأ الشحن
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp)) {
                    // The back button is omitted on the first page, so page can never drop below
                    // 0.
                    if (page > 0) {
                        Button(
                            onClick = { page -= 1 },
                            modifier = Modifier.weight(1f).height(46.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = brand.copy(alpha = 0.18f)),
                        ) { Text("رجوع", color = brand, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                    }
                    // The next button only appears before the last page; on page 3 of 4 this
                    // branch is skipped and one of the two final buttons takes its place.
                    if (page < last - 1) {
                        Button(
                            onClick = { page += 1 },
                            modifier = Modifier.weight(1f).height(46.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = brand),
                        ) { Text("التالي", fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                    } else if (info.enabled) {
                        // This button only calls onTopUp and does not dismiss the dialog itself;
                        // whether the dialog closes is up to the caller.
                        Button(
                            onClick = { onTopUp() },
                            modifier = Modifier.weight(1f).height(46.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = brand),
                        ) { Text("ابدأ الشحن", fontWeight = FontWeight.ExtraBold, fontSize = 13.sp) }
                    } else {
                        // Without top-up info, the last page offers a button that simply dismisses
                        // the dialog, colored with Leaf instead of the brand color.
                        Button(
                            onClick = { onDismiss() },
                            modifier = Modifier.weight(1f).height(46.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Leaf),
                        ) { Text("فهمت", fontWeight = FontWeight.ExtraBold, fontSize = 13.sp) }
                    }
                }

                Spacer(Modifier.height(8.dp))
                // This button stays on every page, so the guide can be closed at any step through
                // this, the close icon, or the dialog's own dismiss request.
                TextButton(onClick = { onDismiss() }) {
                    Text("لاحقاً", fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun PulsingIcon(imageVector: ImageVector, color: Color) {
    // Both animated values share one infinite transition, which keeps running while this icon is
    // in composition.
    val t = rememberInfiniteTransition(label = "pulse")
    // ring climbs linearly from 0 to 1 every 1600ms and then jumps back to 0, because the default
    // repeat mode is Restart.
    val ring by t.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing)), label = "ring",
    )
    // bob swings between -4 and 4 and back, using easing and Reverse, so the icon floats up and
    // down smoothly without snapping.
    val bob by t.animateFloat(
        initialValue = -4f, targetValue = 4f,
        animationSpec = infiniteRepeatable(
            tween(1100, easing = FastOutSlowInEasing), RepeatMode.Reverse,
        ), label = "bob",
    )
    Box(Modifier.size(120.dp), contentAlignment = Alignment.Center) {
        // The outer ring grows as it fades. At ring 0 it is drawn at scale 0.7 with layer alpha
        // 0.5; at ring 0.5, scale 0.85 and alpha 0.25; at ring 1, full 120dp size and fully
        // transparent.
        Box(
            modifier = Modifier
                .size(120.dp)
                .scale(0.7f + 0.3f * ring)
                .graphicsLayer { alpha = (1f - ring) * 0.5f }
                .clip(CircleShape)
                .background(color.copy(alpha = 0.35f)),
        )
        // Inside graphicsLayer, bob is multiplied by density to turn dp into pixels, so the inner
        // circle moves up to 4dp either way on any screen.
        Box(
            modifier = Modifier
                .size(84.dp)
                .graphicsLayer { translationY = bob * density }
                .clip(CircleShape)
                .background(color.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            // The null contentDescription marks the icon as decorative, so accessibility services
            // skip it; the step title below carries the meaning.
            Icon(imageVector, contentDescription = null, tint = color, modifier = Modifier.size(44.dp))
        }
    }
}

@Composable
private fun AmountRow(label: String, value: String, color: Color, emphasized: Boolean = false) {
    // The label takes weight 1f and so fills all remaining width, which pushes the amount to the
    // end of the row.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            fontSize = 14.sp,
        )
        // The value is expected already formatted, for example by money; this row only appends the
        // currency word after it.
        val displayValue = "$value ريال"
        Text(
            displayValue,
            color = color,
            fontWeight = if (emphasized) FontWeight.ExtraBold else FontWeight.Bold,
            fontSize = if (emphasized) 18.sp else 15.sp,
        )
    }
}

@Composable
private fun Dots(count: Int, active: Int, color: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each index gets one box; only the index equal to active is drawn as a 22dp pill, so if
        // active is out of range every dot stays 7dp and faded.
        repeat(count) { i ->
            val on = i == active
            // RoundedCornerShape(50) means 50 percent corners, which turns the 7dp-tall boxes into
            // circles and the active one into a capsule.
            Box(
                modifier = Modifier
                    .height(7.dp)
                    .width(if (on) 22.dp else 7.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (on) color else color.copy(alpha = 0.25f)),
            )
        }
    }
}

/** تنسيق المبلغ: 1,200 — بدون كسور. */
internal fun money(v: Double): String = String.format("%,.0f", v)
