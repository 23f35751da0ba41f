/*
 * Draws the firewall screen's on/off controls in Compose: a large animated shield switch for the
 * whole firewall and a small allow/block switch for each app. Both controls route taps through
 * PillSwitch, which animates a knob across a rounded track and passes the inverted checked value
 * to onChange. The two callers add haptic feedback and then forward that value to their own
 * callback. Apart from animation, nothing here holds state: the shown state comes only from the
 * active, allowed or checked parameter, so the switch moves only after the caller updates that
 * parameter.
 */
package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * عنصر تحكم أخضر/أحمر بسيط يفهمه المستخدم فوراً.
 * • درع: أخضر وعليه صح = الحماية مفعّلة، رمادي وعليه خط مائل = متوقفة.
 * • مفتاح بسيط مستطيل: أخضر = مسموح له، أحمر = محظور.
 */

val AllowGreen = Color(0xFF22A861)
/**
 * These colours are public, so other screens can match them. OffGray stays private to this file.
 */
val AllowGreenLight = Color(0xFF5BD48F)
val BlockRed = Color(0xFFFF5C7A)
private val OffGray = Color(0xFF8A8F98)

// ═══════════════════════════════════════════════════════════
//  تحكّم الجدار الناري: درع منفوخ يملأ بالأخضر عند التشغيل
// ═══════════════════════════════════════════════════════════
@Composable
fun FirewallMasterToggle(active: Boolean, onToggle: (Boolean) -> Unit) {
    // The haptic handle is read during composition, because the tap lambda below runs outside
    // composition and cannot read LocalHapticFeedback itself.
    val haptic = LocalHapticFeedback.current

    // ─ تعبئة سلسة: تتدرّج من 0 إلى 1 عند التفعيل، وتُفرَّغ عند الإيقاف.
    val fill by animateFloatAsState(if (active) 1f else 0f, tween(520, easing = FastOutSlowInEasing), label = "fill")
    // ─ نبضة موجية خارجة عند التفعيل لتدلّ على بدء الحماية
    val pulse = remember { Animatable(0f) }
    // ─ اهتزاز جانبي خفيف عند الإيقاف
    val shake = remember { Animatable(0f) }

    // The first flag is remembered state, so it survives recomposition. Only the first run of the
    // effect sees it as true.
    var first by remember { mutableStateOf(true) }
    LaunchedEffect(active) {
        // This skips the first run, so a screen that opens with protection already on or off shows
        // no pulse or shake. Only later changes of active animate.
        if (first) { first = false; return@LaunchedEffect }
        if (!active) {
            shake.snapTo(0f)
            // The keyframes start and end at 0, so the shield rests centred afterwards. The values
            // are in dp because they are multiplied by density below. For example, -10f at 60 ms
            // shifts the shield 10 dp to the left.
            shake.animateTo(0f, keyframes {
                durationMillis = 420
                -10f at 60; 9f at 130; -7f at 200; 5f at 270; -2f at 340
            })
        } else {
            // The pulse is reset to 0 before each run, so re-enabling protection replays the ring
            // even though the previous run left it at 1.
            pulse.snapTo(0f)
            pulse.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
        }
    }

    // ─ توهّج دائم خفيف عند التفعيل (نبض حيّ)
    val inf = rememberInfiniteTransition(label = "breath")
    // This runs whether or not protection is active. The halo that uses it is drawn only when
    // active, so the value swings from 0.92 to 1.06 and back over 3.2 s.
    val breathe by inf.animateFloat(
        initialValue = 0.92f, targetValue = 1.06f,
        animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Reverse),
        label = "b",
    )

    // The same animated colour drives the shield outline and the status text, so both fade
    // together.
    val strokeColor by animateColorAsState(
        if (active) AllowGreen else OffGray, tween(450), label = "sc")

    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Box(modifier = Modifier.size(120.dp), contentAlignment = Alignment.Center) {
            // الطبقة الخلفية: هالة + موجة انفجار
            Canvas(modifier = Modifier.size(120.dp)) {
                // The canvas is 120 dp wide, so the centre sits at 60 dp and the halo radius runs
                // from 55.2 dp to 63.6 dp as breathe varies.
                val cx = size.width / 2f; val cy = size.height / 2f
                if (active) {
                    // هالة خضراء ناعمة
                    drawCircle(Brush.radialGradient(
                        listOf(AllowGreen.copy(alpha = 0.28f * fill), Color.Transparent),
                        center = Offset(cx, cy),
                        radius = size.minDimension * 0.5f * breathe,
                    ), radius = size.minDimension * 0.5f * breathe, center = Offset(cx, cy))
                }
                // The ring is hidden at rest, because the pulse sits at 0 before any activation
                // and at 1 after its run ends.
                if (pulse.value in 0.001f..0.999f) {
                    // As p goes from 0 to 1, the ring grows from 0.28 to 0.52 of the canvas size
                    // while its alpha and stroke width shrink. At p = 0.5, the radius is 48 dp,
                    // the alpha is 0.275, and the stroke is 1.5 dp plus 1 px.
                    val p = pulse.value
                    drawCircle(
                        color = AllowGreen.copy(alpha = 0.55f * (1f - p)),
                        radius = size.minDimension * (0.28f + p * 0.24f),
                        center = Offset(cx, cy),
                        style = Stroke(width = 3.dp.toPx() * (1f - p) + 1f),
                    )
                }
            }
            // الطبقة الأمامية: الدرع المنفوخ
            Canvas(modifier = Modifier
                .size(78.dp)
                .graphicsLayer {
                    translationX = shake.value * density
                    // The shield scales from 0.9 when off to 1.0 when fully filled, so the shape
                    // swells as it fills.
                    val s = 0.9f + fill * 0.1f
                    scaleX = s; scaleY = s
                }) {
                // All path points are fractions of the 78 dp canvas, so the shape scales with the
                // canvas size.
                val w = size.width; val h = size.height
                // مسار الدرع
                val bodyPath = androidx.compose.ui.graphics.Path().apply {
                    // The outline runs from the top point down the right side, curves to the
                    // bottom tip, and mirrors up the left side.
                    moveTo(w * 0.5f, h * 0.06f)
                    lineTo(w * 0.88f, h * 0.22f)
                    lineTo(w * 0.88f, h * 0.52f)
                    cubicTo(w * 0.88f, h * 0.78f, w * 0.7f, h * 0.9f, w * 0.5f, h * 0.96f)
                    cubicTo(w * 0.3f, h * 0.9f, w * 0.12f, h * 0.78f, w * 0.12f, h * 0.52f)
                    lineTo(w * 0.12f, h * 0.22f)
                    close()
                }
                // خلفية الدرع مع تعبئة تصاعدية
                drawPath(bodyPath, Brush.verticalGradient(
                        listOf(AllowGreenLight.copy(alpha = 0.95f * fill), AllowGreen.copy(alpha = 0.95f * fill))))
                // حدّ خارجي
                drawPath(bodyPath, strokeColor, style = Stroke(width = w * 0.055f))

                // العلامة في المنتصف: صح عند التفعيل (تظهر تدريجياً)، خط مائل رمادي عند الإيقاف
                if (fill > 0.02f) {
                    // صح يُرسَم تدريجياً مع التعبئة
                    val check = androidx.compose.ui.graphics.Path().apply {
                        moveTo(w * 0.32f, h * 0.51f)
                        lineTo(w * 0.45f, h * 0.64f)
                        lineTo(w * 0.69f, h * 0.38f)
                    }
                    // PathMeasure gives the tick's total length, and getSegment copies only the
                    // first fill fraction of it. At fill = 0.5, half the tick is drawn. On
                    // deactivation, the tick retracts as fill falls, until the slash takes over at
                    // 0.02.
                    val pm = androidx.compose.ui.graphics.PathMeasure().apply { setPath(check, false) }
                    val partial = androidx.compose.ui.graphics.Path()
                    pm.getSegment(0f, pm.length * fill, partial, true)
                    drawPath(partial, Color.White,
                        style = Stroke(width = w * 0.085f, cap = StrokeCap.Round))
                } else {
                    // The slash is drawn when fill is at or below 0.02, so it appears only once
                    // the green fill has almost fully drained.
                    drawLine(OffGray,
                        Offset(w * 0.30f, h * 0.30f), Offset(w * 0.70f, h * 0.72f),
                        strokeWidth = w * 0.06f, cap = StrokeCap.Round)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The label switches at once on active, while its colour fades over 450 ms.
        Text(if (active) "الحماية مفعّلة" else "الحماية متوقفة",
            color = strokeColor, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(10.dp))
        // مفتاح قابل للنقر لتبديل الحالة
        PillSwitch(checked = active, onChange = {
            haptic.performHapticFeedback(if (it) HapticFeedbackType.LongPress else HapticFeedbackType.TextHandleMove)
            onToggle(it)
        }, width = 96, height = 44, onColor = AllowGreen, offColor = OffGray.copy(alpha = 0.45f),
            onIcon = { Text("✓", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black) },
            offIcon = { Text("✕", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black) },
        )
    }
}

// ═══════════════════════════════════════════════════════════
//  تحكّم لكل تطبيق: مفتاح أخضر/أحمر صغير بسيط
// ═══════════════════════════════════════════════════════════
@Composable
fun AppAccessToggle(allowed: Boolean, onChange: (Boolean) -> Unit) {
    // The haptic choice is the reverse of the master toggle's: allowing gives TextHandleMove and
    // blocking gives the stronger LongPress.
    val haptic = LocalHapticFeedback.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        PillSwitch(checked = allowed, onChange = {
            haptic.performHapticFeedback(if (it) HapticFeedbackType.TextHandleMove else HapticFeedbackType.LongPress)
            onChange(it)
        }, width = 58, height = 32, onColor = AllowGreen, offColor = BlockRed,
            onIcon = { }, offIcon = { })
        Spacer(Modifier.height(3.dp))
        // The label colour fades in 250 ms, faster than the shield's 450 ms.
        val labelColor by animateColorAsState(if (allowed) AllowGreen else BlockRed, tween(250), label = "l")
        Text(if (allowed) "مسموح" else "محظور", color = labelColor,
            fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/** مفتاح بشكل حبّة يُبدَّل بالنقر، بلوني التشغيل والإيقاف المعطيين. */
@Composable
fun PillSwitch(
    checked: Boolean, onChange: (Boolean) -> Unit,
    width: Int, height: Int,
    onColor: Color, offColor: Color,
    onIcon: @Composable () -> Unit, offIcon: @Composable () -> Unit,
) {
    // The knob is 6 dp smaller than the track height, matching the 3 dp padding on each side. For
    // the master switch at 96×44, the knob is 38 dp and travel is 96 − 38 − 6 = 52 dp. For the app
    // switch at 58×32, both the knob and the travel are 26 dp.
    val knob = height - 6
    // داخل المسار: padding(3.dp) يقلّل العرض المتاح، فالمدى = عرض − قُطر المقبض − 2·padding
    val maxTravel = (width - knob - 6).toFloat()
    // الموضع 0..1 (عند التفعيل = 1)
    val pos by animateFloatAsState(
        if (checked) 1f else 0f,
        animationSpec = spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMediumLow), label = "pos")
    // The track colour fades over 260 ms, while the knob follows a bouncy spring, so the two
    // finish at different times.
    val track by animateColorAsState(if (checked) onColor else offColor, tween(260), label = "track")

    // ─ ارتداد عند تغيّر الحالة (scale snap)
    val pop = remember { Animatable(1f) }
    var first by remember { mutableStateOf(true) }
    // As in the shield, the first run is skipped, so a switch shown in its initial state does not
    // pop.
    LaunchedEffect(checked) {
        if (first) { first = false; return@LaunchedEffect }
        // The switch snaps down to 86 % and springs back to full size after each state change.
        pop.snapTo(0.86f); pop.animateTo(1f, spring(Spring.DampingRatioHighBouncy, Spring.StiffnessMedium))
    }

    // The interaction source is remembered so it survives recomposition. Together with indication
    // = null, taps show no ripple and the pop animation serves as the feedback.
    val interaction = remember { MutableInteractionSource() }
    // Modifier order matters here: scale comes first so the whole pill shrinks during the pop, and
    // clickable sits before padding so the 3 dp rim is also tappable. The click reports !checked
    // and leaves it to the caller to feed the new value back.
    Box(
        modifier = Modifier
            .scale(pop.value)
            .size(width.dp, height.dp)
            .clip(RoundedCornerShape(50))
            .background(Brush.horizontalGradient(
                listOf(track.copy(alpha = 0.85f), track)))
            .clickable(interactionSource = interaction, indication = null,
                role = Role.Switch) { onChange(!checked) }
            .padding(3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The knob is scaled by |2·pos − 1|·0.08 + 0.92, giving 1.0 at either end and 0.92 at the
        // midpoint pos = 0.5.
        Box(
            modifier = Modifier
                .offset(x = (maxTravel * pos).dp, y = 0.dp)
                .size(knob.dp)
                .scale(abs(pos * 2 - 1) * 0.08f + 0.92f) // ينكمش قليلاً وسط الحركة
                .clip(CircleShape)
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // The icon flips halfway through the knob's travel, not when checked changes, so it
            // matches the knob's position on the track.
            if (pos > 0.5f) onIcon() else offIcon()
        }
    }
}
