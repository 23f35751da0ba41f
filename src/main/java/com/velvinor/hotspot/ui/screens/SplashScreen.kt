/*
 * Draws an animated splash screen with Jetpack Compose: a drifting backdrop and star field, a
 * light burst, a tilted tablet that flips in, and a mark whose arcs and bell are drawn on a canvas
 * above it, followed by the app name, a tagline and a looping progress bar with status text.
 * Twelve one-shot Animatable progress values run from 0 to 1 on a timeline started once from
 * LaunchedEffect. Six infinite transitions drive the looping motion. The drawing code reads both
 * kinds of value, so changing a value's range or easing changes every layer that reads it.
 * Particle layouts come from fixed-seed generators, so they are the same on every launch.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.config.AppConfig
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ─── Palette ─────────────────────────────────────────────────────────────────
private val Night = Color(0xFFF3F4FA)
private val Ink = Color(0xFF12152A)
private val Muted = Color(0xFF5E647D)
private val Electric = Color(0xFF7C5CFF)
private val Magenta = Color(0xFF8E5CFF)
private val Cyan = Color(0xFF4F8CFF)
private val Mint = Color(0xFF2FD8A4)
private val Gold = Color(0xFFFFB547)
/**
 * Gradient stops for the tablet face, applied with Brush.linearGradient in the tablet's
 * background.
 */
private val Plate = listOf(Color(0xFF6A4DF5), Color(0xFF8E5CFF), Color(0xFF4F8CFF))

// ─── Easings ─────────────────────────────────────────────────────────────────
internal val EaseOutExpo = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
/**
 * The first control point's y of 1.56 makes the curve pass 1 before settling, so animations using
 * it briefly exceed 1. That is why the drawing code clamps with coerceAtMost(1f) wherever an
 * overshoot would reverse a rotation or sweep.
 */
internal val EaseOutBack = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)

// ─── Static particle sets (generated once, deterministic) ───────────────────
private val stars = (
    Random(7).let { r ->
        List(90) {
            // A fixed seed of 7 gives the same 90 stars each run. Angle is in radians over a full
            // turn, radius is 0.06 to 0.86 of the canvas's larger side, size is 0.8 to 2.6 dp, and
            // phase and bright are each in 0..1.
            Star(
                angle = r.nextFloat() * 2f * PI.toFloat(),
                radius = 0.06f + r.nextFloat() * 0.8f,
                size = 0.8f + r.nextFloat() * 1.8f,
                phase = r.nextFloat(),
                bright = r.nextFloat(),
            )
        }
    }
    )

/**
 * Six colours, assigned by list index modulo 6 in both particle sets, so neighbouring particles
 * get different colours.
 */
private val sparkColors = listOf(Electric, Cyan, Mint, Magenta, Gold, Color(0xFF6A4DF5))

/**
 * Seed 11 makes the set reproducible. Distance is 1.8 to 5.2 canvas widths, so every spark starts
 * well outside the 156 dp motif canvas. A delay of up to 0.4 staggers when each spark begins
 * moving within the gather progress.
 */
private val sparks = (
    Random(11).let { r ->
        List(90) { i ->
            Spark(
                angle = r.nextFloat() * 2f * PI.toFloat(),
                distance = 1.8f + r.nextFloat() * 3.4f,
                size = 1.4f + r.nextFloat() * 2.6f,
                delay = r.nextFloat() * 0.4f,
                color = sparkColors[i % sparkColors.size],
                speed = 1f,
            )
        }
    }
    )

/**
 * There are 32 spokes spaced 360/32 = 11.25° apart, each nudged by up to 0.15 rad of random
 * jitter. Speed is 0.6 to 1.2 and scales how far each streak travels during the shockwave. Only
 * angle, speed and colour are read when these are drawn.
 */
private val burst = (
    Random(23).let { r ->
        List(32) { i ->
            Spark(
                angle = (i / 32f) * 2f * PI.toFloat() + r.nextFloat() * 0.15f,
                distance = 0f,
                size = 2f,
                delay = 0f,
                color = sparkColors[i % sparkColors.size],
                speed = 0.6f + r.nextFloat() * 0.6f,
            )
        }
    }
    )

@Composable
fun SplashScreen(
    config: AppConfig,
    status: String = "جاري تحضير حسابك...",
) {
    // Each Animatable is a 0→1 progress value kept across recompositions by remember. All start at
    // 0, so on the first frame nothing of the mark, title or tagline is visible.
    val bang = remember { Animatable(0f) }
    val sky = remember { Animatable(0f) }
    val gather = remember { Animatable(0f) }
    val flip = remember { Animatable(0f) }
    val arcOuter = remember { Animatable(0f) }
    val arcInner = remember { Animatable(0f) }
    val bellDrop = remember { Animatable(0f) }
    val ring = remember { Animatable(0f) }
    val shock = remember { Animatable(0f) }
    val shine = remember { Animatable(0f) }
    val title = remember { Animatable(0f) }
    val tagline = remember { Animatable(0f) }

    // Keyed on Unit, the timeline runs once while the screen stays in composition; the helpers'
    // delays set its sequence.
    LaunchedEffect(Unit) {
        // coroutineScope returns only once every child coroutine launched inside it has finished.
        // Leaving composition cancels the whole scope with the effect.
        coroutineScope {
            startSplashAnimations(bang, sky, gather, flip, arcOuter, arcInner, bellDrop, ring, shock, shine, title, tagline)
        }
    }

    // ── ambient loops ──
    val ambient = rememberInfiniteTransition(label = "splash")
    // One full drift cycle takes 11 s. The layers that read it use sin and cos of drift·2π, so the
    // jump from 1 back to 0 lands on the same frame and shows no seam.
    val drift by ambient.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(11000, easing = LinearEasing), RepeatMode.Restart),
        label = "drift",
    )
    // Degrees for the god-ray rotation: one full turn every 16 s, so restarting at 0 matches 360.
    val rays by ambient.animateFloat(
        0f,
        360f,
        infiniteRepeatable(tween(16000, easing = LinearEasing), RepeatMode.Restart),
        label = "rays",
    )
    // A 1.9 s linear 0→1 phase shared by the wave rings and the progress-bar highlight.
    val wave by ambient.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1900, easing = LinearEasing), RepeatMode.Restart),
        label = "wave",
    )
    // Reverse mode pulses the tablet's scale between 0.97 and 1.03 every 1.5 s each way.
    val breathe by ambient.animateFloat(
        0.97f,
        1.03f,
        infiniteRepeatable(tween(1500, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breathe",
    )
    // The range of -1..2 moves the title gradient's start x from -1050 to 1050 px (shimmer·700 −
    // 350), so the coloured band passes fully across the text before restarting.
    val shimmer by ambient.animateFloat(
        -1f,
        2f,
        infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmer",
    )
    // The value stops at 2.99 so toInt() yields only 0, 1 or 2, giving one to three trailing dots.
    val dots by ambient.animateFloat(
        0f,
        2.99f,
        infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "dots",
    )

    // Everything is stacked in one full-screen Box. Later children draw over earlier ones:
    // backdrop, stars, mark column, then the bottom status column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Night),
        contentAlignment = Alignment.Center,
    ) {
        // ── The sky: nebula + stars (fades up continuously) ──────────────────
        Canvas(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = sky.value }) {
            // A vertical white-to-Night-to-pale-lavender base that the coloured blobs are painted
            // on.
            drawRect(
                brush = Brush.verticalGradient(listOf(Color.White, Night, Color(0xFFEDEFFB))),
            )
            // The drift phase as an angle in radians. Each blob below moves on its own small
            // ellipse around a fixed fraction of the canvas.
            val a = drift * 2f * PI.toFloat()
            // The blob centres may sit partly off-canvas (x up to 1.03 of the width, y up to 1.04
            // of the height), and the radii are 0.7 to 1.0 of the width, so they overlap into a
            // broad wash.
            neon(Electric, Offset(size.width * (0.2f + 0.18f * cos(a)), size.height * (0.22f + 0.08f * sin(a))), size.width * 1.0f, 0.16f)
            neon(Magenta, Offset(size.width * (0.95f + 0.08f * sin(a)), size.height * (0.45f + 0.12f * cos(a))), size.width * 0.75f, 0.10f)
            neon(Cyan, Offset(size.width * (0.1f + 0.15f * sin(a)), size.height * (0.8f + 0.06f * cos(a))), size.width * 0.8f, 0.12f)
            neon(Electric, Offset(size.width * (0.7f + 0.12f * cos(a)), size.height * (1.0f + 0.04f * sin(a))), size.width * 0.7f, 0.08f)
        }

        // A separate canvas from the backdrop, fading in with the same sky value.
        Canvas(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = sky.value }) {
            // The star field rotates around a point 40% down the screen, horizontally centred.
            val c = Offset(size.width / 2, size.height * 0.40f)
            // 25·(1 − cos) swings between 0° and 50° and back once per drift cycle, so the field
            // rocks instead of spinning.
            withTransform({ rotate(25f * (1f - cos(drift * 2f * PI.toFloat())), c) }) {
                // The distance from the pivot uses maxDimension, so stars spread the same way in
                // portrait and landscape, and some fall off-screen.
                stars.forEach { s ->
                    val p = Offset(
                        c.x + cos(s.angle) * s.radius * size.maxDimension,
                        c.y + sin(s.angle) * s.radius * size.maxDimension,
                    )
                    // drift·30 makes each star twinkle 30 times per 11 s cycle. Phase offsets the
                    // stars from each other. Because 30 is a whole number, twinkle is continuous
                    // when drift restarts.
                    val twinkle = 0.5f + 0.5f * sin((drift * 30f + s.phase) * 2f * PI.toFloat())
                    // Alpha ranges from 0.06 to 0.28. The brightest value needs twinkle = 1 and
                    // bright = 1.
                    drawCircle(
                        color = Electric.copy(alpha = 0.06f + 0.22f * twinkle * s.bright),
                        radius = s.size.dp.toPx(),
                        center = p,
                    )
                }
            }
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── The mark ───────────────────────────────────────────────────────
            Box(
                modifier = Modifier.size(320.dp),
                contentAlignment = Alignment.Center,
            ) {
                // god rays
                Canvas(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = shock.value.coerceIn(0f, 1f) * 0.9f }) {
                    // The ray canvas fills the 320 dp box, so r is 160 dp in pixels.
                    val c = center
                    val r = size.minDimension / 2f
                    // The outer rotation spins the whole fan with rays. Each inner rotation places
                    // one of 12 thin triangles at 30° steps, completing the circle.
                    withTransform({ rotate(rays, c) }) {
                        for (i in 0 until 12) {
                            withTransform({ rotate(i * 30f, c) }) {
                                // Each ray is a narrow triangle from the centre to the top edge,
                                // 0.18r wide at its far end. The radial gradient fades it out with
                                // distance from the centre.
                                val ray = Path().apply {
                                    moveTo(c.x, c.y)
                                    lineTo(c.x - r * 0.09f, c.y - r)
                                    lineTo(c.x + r * 0.09f, c.y - r)
                                    close()
                                }
                                drawPath(ray, Brush.radialGradient(listOf(Electric.copy(alpha = 0.07f), Color.Transparent), c, r))
                            }
                        }
                    }
                    // A soft halo of 0.8r is drawn after the rays, so it sits on top of them at
                    // the centre.
                    drawCircle(
                        brush = Brush.radialGradient(listOf(Electric.copy(alpha = 0.20f), Cyan.copy(alpha = 0.06f), Color.Transparent), c, r * 0.8f),
                        radius = r * 0.8f,
                        center = c,
                    )
                }

                // light engine: flash bloom + shockwave + wave rings
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Shares the 320 dp box with the ray canvas, so c and r match it.
                    val c = center
                    val r = size.minDimension / 2f
                    // detonation bloom
                    if (bang.value < 1f) {
                        // The bloom radius grows from 0.05r to 1.65r as life drops its alpha to 0.
                        // The branch stops drawing once bang reaches 1.
                        val f = bang.value
                        val life = 1f - f
                        drawCircle(
                            brush = Brush.radialGradient(
                                listOf(Electric.copy(alpha = 0.55f * life), Cyan.copy(alpha = 0.25f * life), Color.Transparent),
                                c,
                                radius = r * (0.05f + f * 1.6f),
                            ),
                            radius = r * (0.05f + f * 1.6f),
                            center = c,
                        )
                    }
                    // shockwave ring + speeding particles
                    val sh = shock.value
                    // The shock effects draw only while shock is strictly between its ends, so
                    // nothing shows before it starts or after it finishes.
                    if (sh in 0.001f..0.999f) {
                        // The first and last colours are both Electric, so the sweep has no seam
                        // where 360° meets 0°.
                        val sweep = Brush.sweepGradient(listOf(Electric, Cyan, Mint, Electric), center = c)
                        // the ring grows while its opacity and stroke fade out
                        val life = 1f - sh
                        drawCircle(
                            brush = sweep,
                            radius = r * (0.55f + sh * 0.6f),
                            center = c,
                            style = Stroke(width = (1f + life * 14f).dp.toPx()),
                            alpha = life,
                        )
                        // A faint filled disc of 0.3r to 0.7r behind the ring.
                        drawCircle(
                            color = Electric.copy(alpha = 0.08f * life),
                            radius = r * (0.3f + sh * 0.4f),
                            center = c,
                        )
                        // horizontal flare across the centre
                        val flare = Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                Cyan.copy(alpha = 0.5f * life),
                                Electric.copy(alpha = 0.6f * life),
                                Cyan.copy(alpha = 0.5f * life),
                                Color.Transparent,
                            ),
                        )
                        // The left edge is half the width (0.4 + 1.4sh is half of 0.8 + 2.8sh), so
                        // the 3 dp flare stays centred on c. It stretches from 0.8r to 3.6r
                        // across.
                        drawRect(
                            brush = flare,
                            topLeft = Offset(c.x - r * (0.4f + 1.4f * sh), c.y - 1.5.dp.toPx()),
                            size = Size(r * (0.8f + 2.8f * sh), 3.dp.toPx()),
                        )
                        burst.forEach { p ->
                            val d = r * (0.35f + 0.9f * sh * p.speed)
                            val tip = Offset(c.x + cos(p.angle) * d, c.y + sin(p.angle) * d)
                            // The tail trails the tip along the same spoke by 26 dp scaled by
                            // life, so streaks shorten to points as the shock ends.
                            val tail = Offset(
                                c.x + cos(p.angle) * (d - 26.dp.toPx() * life),
                                c.y + sin(p.angle) * (d - 26.dp.toPx() * life),
                            )
                            // The stroke width is in pixels, 3 dp·life + 1, so a line at least 1
                            // px wide remains near the end.
                            drawLine(
                                color = p.color.copy(alpha = life),
                                start = tail,
                                end = tip,
                                strokeWidth = 3.dp.toPx() * life + 1f,
                                cap = StrokeCap.Round,
                            )
                        }
                    }
                    // sweep rings ring the mark after the strike
                    if (sh > 0.25f) {
                        // Three rings are one third of a cycle apart. Each grows from 0.42r to
                        // 0.97r while thinning and fading. This branch keeps drawing after shock
                        // completes at 1, so the rings loop for as long as the screen is shown.
                        for (i in 0 until 3) {
                            // For example, with wave = 0.8 the rings' phases are 0.8, 0.133 and
                            // 0.467.
                            val p = (wave + i / 3f) % 1f
                            drawCircle(
                                brush = Brush.sweepGradient(listOf(Cyan, Electric, Magenta, Cyan), center = c),
                                radius = r * (0.42f + p * 0.55f),
                                center = c,
                                style = Stroke(width = (0.6f + (1f - p) * 3f).dp.toPx()),
                                alpha = 0.45f * (1f - p) * sh,
                            )
                        }
                    }
                }

                // the tablet
                Box(
                    modifier = Modifier
                        .size(156.dp)
                        .graphicsLayer {
                            // flip runs with EaseOutBack and can pass 1. Rotation clamps it so the
                            // tilt ends at 0° instead of swinging backward, while the scale uses
                            // the raw value and so overshoots briefly.
                            val p = flip.value
                            // Multiplying by density keeps the perspective depth of the 100° Y
                            // rotation alike across screen densities.
                            cameraDistance = 14f * density
                            rotationY = (1f - p.coerceAtMost(1f)) * 100f
                            rotationZ = (1f - p.coerceAtMost(1f)) * -18f
                            // At p = 0 the tablet is 0.35 of its size, turned 100° on Y and -18°
                            // on Z, and fully transparent. At p = 1 it is at full size, times
                            // breathe.
                            val s = (0.35f + 0.65f * p) * breathe
                            scaleX = s
                            scaleY = s
                            alpha = p.coerceIn(0f, 1f)
                        }
                        .shadow(28.dp, RoundedCornerShape(48.dp), ambientColor = Electric, spotColor = Electric)
                        .clip(RoundedCornerShape(48.dp))
                        .background(Brush.linearGradient(Plate))
                        .drawWithContent {
                            // The glaze and shine are drawn after the content and inside the
                            // earlier clip, so they stay within the rounded plate.
                            drawContent()
                            // glaze: soft white highlight fading down the upper half
                            drawRect(
                                brush = Brush.verticalGradient(
                                    listOf(Color.White.copy(alpha = 0.32f), Color.Transparent),
                                    endY = size.height * 0.55f,
                                ),
                            )
                            // shimmer sweep riding the same plate
                            val s = shine.value
                            if (s in 0.001f..0.999f) {
                                // The band's left edge moves from -W to 2W as s goes from 0 to 1.
                                // Its gradient spans half a width diagonally, so the sweep starts
                                // and ends fully off the plate.
                                val x = (-size.width + s * size.width * 3f)
                                drawRect(
                                    brush = Brush.linearGradient(
                                        listOf(Color.Transparent, Color.White.copy(alpha = 0.55f), Color.Transparent),
                                        start = Offset(x, 0f),
                                        end = Offset(x + size.width * 0.5f, size.height),
                                    ),
                                    blendMode = BlendMode.SrcOver,
                                )
                            }
                        },
                )

                // ── Motif layer: light converge + arcs + bell (on top) ──
                Canvas(modifier = Modifier.size(156.dp)) {
                    // The motif canvas has the tablet's 156 dp size and sits above it in the Box.
                    // It does not share the tablet's graphicsLayer, so the arcs and bell do not
                    // flip, scale or fade with the tablet.
                    drawConvergingSparks(gather.value)
                    drawAnimatedMark(arcOuter.value, arcInner.value, bellDrop.value, bellSwing(ring.value))
                }
            }

            // ── Name with aura ─────────────────────────────────────────────────
            val brandName = config.appName.ifBlank { "إشعار" }
            // When the configured name is blank, a fixed fallback name is shown.
            Text(
                text = brandName,
                modifier = Modifier
                    .width(320.dp)
                    .padding(vertical = 4.dp)
                    .graphicsLayer {
                        // The scale runs from 1.7 at p = 0 to 1.0 at p = 1. The text also slides
                        // down from -20 px to 0 as it fades in.
                        val p = title.value
                        // Scale the text down from an oversized entrance
                        val scale = 1.7f - (0.7f * p) 
                        alpha = p.coerceIn(0f, 1f)
                        scaleX = scale
                        scaleY = scale
                        // ModulateAlpha applies the layer alpha to each draw call without an
                        // offscreen buffer. The gradient and shadow fade together with the glyphs.
                        compositingStrategy = CompositingStrategy.ModulateAlpha
                        translationY = (1f - p) * (-20f)
                    },
                style = androidx.compose.ui.text.TextStyle(
                    brush = Brush.linearGradient(
                        listOf(Color(0xFF5B3FE0), Electric, Cyan, Electric, Color(0xFF5B3FE0)),
                        start = Offset(shimmer * 700f - 350f, 0f),
                        end = Offset(shimmer * 700f + 350f, 140f),
                    ),
                    fontSize = 58.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    shadow = androidx.compose.ui.graphics.Shadow(
                        color = Electric.copy(alpha = 0.25f),
                        offset = Offset(0f, 6f),
                        blurRadius = 24f,
                    ),
                ),
            )

            // The tagline's alpha and its 26 px upward slide both come from one tagline value, so
            // it rises as it appears.
            Spacer(Modifier.height(6.dp))
            Text(
                text = "شبكتك معك · ننبهك قبل ما يخلص رصيدك",
                modifier = Modifier.graphicsLayer {
                    alpha = tagline.value
                    translationY = 26f * (1f - tagline.value)
                    compositingStrategy = CompositingStrategy.ModulateAlpha
                },
                style = androidx.compose.ui.text.TextStyle(
                    color = Muted,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                ),
            )
        }

        // ── progress + status ──────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 46.dp)
                .graphicsLayer { alpha = tagline.value },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 150 by 5 dp track. A highlight 45% of its width slides across it on the wave
            // phase.
            Canvas(modifier = Modifier.width(150.dp).height(5.dp)) {
                drawRoundRect(color = Electric.copy(alpha = 0.12f), cornerRadius = CornerRadius(10f, 10f))
                // start moves from -w to the full width, so the highlight enters from the left and
                // fully leaves on the right. from and to clip it to the track. For example, at
                // wave = 0.5 with width W, start = 0.275W and the visible part runs to 0.725W.
                val w = size.width * 0.45f
                val start = -w + (size.width + w) * wave
                val from = start.coerceAtLeast(0f)
                val to = (start + w).coerceAtMost(size.width)
                // At the ends of the cycle the clipped span is empty, and drawing is skipped.
                if (to > from) {
                    // The gradient spans the unclipped start..start+w range while the rect covers
                    // only the clipped part. A highlight cut by the edge keeps its colours in
                    // place instead of squeezing them.
                    drawRoundRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(Color.Transparent, Cyan, Electric, Magenta, Color.Transparent),
                            startX = start,
                            endX = start + w,
                        ),
                        topLeft = Offset(from, 0f),
                        size = Size(to - from, size.height),
                        cornerRadius = CornerRadius(10f, 10f),
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // Trailing dots, ellipses and spaces are stripped from the status first, so the
            // animated one to three dots never stack on ones already in the text.
            Text(
                text = status.trimEnd('.', '…', ' ') + ".".repeat(dots.toInt() + 1),
                color = Muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The shorter form of the splash's timeline: every value rests at 1 after shine, at 900 + 1000 =
 * 1900 ms. SplashScreen runs the fuller [startSplashAnimations].
 */
@Suppress("unused")
private suspend fun splashTimelineShort(
    bang: Animatable<Float, AnimationVector1D>,
    sky: Animatable<Float, AnimationVector1D>,
    gather: Animatable<Float, AnimationVector1D>,
    flip: Animatable<Float, AnimationVector1D>,
    arcOuter: Animatable<Float, AnimationVector1D>,
    arcInner: Animatable<Float, AnimationVector1D>,
    bellDrop: Animatable<Float, AnimationVector1D>,
    ring: Animatable<Float, AnimationVector1D>,
    shock: Animatable<Float, AnimationVector1D>,
    shine: Animatable<Float, AnimationVector1D>,
    title: Animatable<Float, AnimationVector1D>,
    tagline: Animatable<Float, AnimationVector1D>,
) {
    // Every launch runs concurrently. Each delay is its start time in ms from the timeline's
    // start. The arcs begin at 0 ms and the bell at 260 ms, before the tablet starts flipping at
    // 500 ms.
    coroutineScope {
        // A linear bloom over one second. The bloom branch in the light canvas stops drawing once
        // bang reaches 1.
        launch { bang.animateTo(1f, tween(1000, easing = LinearEasing)) }
        launch { sky.animateTo(1f, tween(850, easing = EaseOutExpo)) }
        launch {
            delay(120)
            // These control points start slowly and accelerate, so sparks linger at the rim and
            // then rush in, ending at 840 ms.
            gather.animateTo(1f, tween(720, easing = CubicBezierEasing(0.6f, 0f, 0.7f, 1f)))
        }
        launch {
            delay(500)
            // EaseOutBack lets flip pass 1, which the tablet's graphicsLayer uses for its scale
            // overshoot. The flip ends at 1140 ms.
            flip.animateTo(1f, tween(640, easing = EaseOutBack))
        }
        launch { arcOuter.animateTo(1f, tween(360, easing = EaseOutExpo)) }
        launch {
            delay(180)
            arcInner.animateTo(1f, tween(380, easing = EaseOutExpo))
        }
        launch {
            delay(260)
            // With EaseOutBack the bell value passes 1, and drawAnimatedMark turns that overshoot
            // into a brief scale-up of up to 1.3.
            bellDrop.animateTo(1f, tween(520, easing = EaseOutBack))
        }
        launch {
            delay(440)
            // ring feeds bellSwing, so the bell swings from 440 to 1080 ms with the default
            // easing, after it has landed at 780 ms.
            ring.animateTo(1f, tween(640))
        }
        launch {
            delay(620)
            // Shock starts at 620 ms, after the tablet has begun flipping. Once it passes 0.25,
            // the wave rings start and then keep looping.
            shock.animateTo(1f, tween(900, easing = EaseOutExpo))
        }
        launch {
            delay(900)
            shine.animateTo(1f, tween(1000, easing = LinearEasing))
        }
        launch {
            delay(1020)
            title.animateTo(1f, tween(560, easing = EaseOutExpo))
        }
        launch {
            delay(1380)
            tagline.animateTo(1f, tween(460))
        }
    }
}

// ─── drawing helpers ─────────────────────────────────────────────────────────

private fun DrawScope.neon(color: Color, center: Offset, radius: Float, alpha: Float) {
    // A three-stop radial glow: full alpha at the centre, 35% of it mid-way, and transparent at
    // the radius.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(color.copy(alpha = alpha), color.copy(alpha = alpha * 0.35f), Color.Transparent),
            center,
            radius,
        ),
        radius = radius,
        center = center,
    )
}

/**
 * Progress is the gather value. Once it reaches 1 the sparks are no longer drawn at all.
 */
private fun DrawScope.drawConvergingSparks(progress: Float) {
    if (progress >= 1f) return
    val c = Offset(size.width / 2f, size.height / 2f)
    sparks.forEach { p ->
        val raw = ((progress - p.delay) / (1f - p.delay)).coerceIn(0f, 1f)
        if (raw <= 0f) return@forEach
        // ease-out cubic: fast from the rim, settling into the core
        val t = 1f - (1f - raw) * (1f - raw) * (1f - raw)
        val dist = p.distance * size.width * (1f - t)
        // Sparks start 2.2 rad off their final angle and unwind to it as t reaches 1, which traces
        // the spiral.
        val angle = p.angle + (1f - t) * 2.2f  // spiral inward
        val head = Offset(c.x + cos(angle) * dist, c.y + sin(angle) * dist)
        // The tail lies 0.12 rad further along the spiral and up to 34 dp further out. It shrinks
        // to nothing as the spark arrives.
        val trail = (dist + 34.dp.toPx() * (1f - t))
        val tail = Offset(
            c.x + cos(angle + 0.12f) * trail,
            c.y + sin(angle + 0.12f) * trail,
        )
        // Sparks stay opaque until raw reaches 0.85, then fade linearly to 0 at 1. For example,
        // raw 0.925 gives a fade of 0.5.
        val fade = if (raw < 0.85f) 1f else (1f - raw) / 0.15f
        drawLine(
            color = p.color.copy(alpha = 0.45f * fade),
            start = tail,
            end = head,
            strokeWidth = p.size.dp.toPx(),
            cap = StrokeCap.Round,
        )
        // A soft glow three times the core radius at 25% alpha, under the solid core drawn next.
        drawCircle(color = p.color.copy(alpha = 0.25f * fade), radius = p.size.dp.toPx() * 3f, center = head)
        drawCircle(color = p.color.copy(alpha = fade), radius = p.size.dp.toPx(), center = head)
    }
}

/**
 * Returns a rotation in degrees for the bell. Outside the open range (0, 1) it is 0, so the bell
 * is upright before ringing starts and after it ends.
 */
private fun bellSwing(t: Float): Float {
    if (t <= 0f || t >= 1f) return 0f
    // damped oscillation
    return 24f * kotlin.math.exp(-3.8f * t) * sin(t * 2f * PI.toFloat() * 3.4f)
}

/**
 * Every size is a fraction of the canvas. On the 156 dp square the mark box's width and height are
 * both 109.2 dp and the stroke is about 10.4 dp.
 */
private fun DrawScope.drawAnimatedMark(outer: Float, inner: Float, bell: Float, swing: Float) {
    // The mark box is 70% of the canvas, and the stroke is 9.5% of that box's width.
    val stroke = size.width * 0.7f * 0.095f
    val markWidth = size.width * 0.7f
    val markHeight = size.height * 0.7f
    val markLeft = (size.width - markWidth) / 2f
    // The box is centred, then pushed down by 2% of the canvas height.
    val markTop = (size.height - markHeight) / 2f + size.height * 0.02f
    val innerLeft = markLeft + markWidth * 0.23f
    val innerTop = markTop + markHeight * 0.20f
    val innerArcDiameter = markWidth * 0.54f
    val innerArcHeight = markHeight * 0.32f
    val outerArcDiameter = markWidth * 0.86f
    val outerArcHeight = markHeight * 0.50f
    val center = Offset(size.width / 2f, size.height / 2f)

    // outlet arcs grow along their true curve (sweep 0→full)
    if (outer > 0f) {
        // the outer arc rotates into place as it grows
        withTransform({ rotate((1f - outer.coerceAtMost(1f)) * -70f, center) }) {
        // A wide, 22%-alpha copy is drawn first, under the thin white arc, as a halo. Both start
        // at 205° and sweep up to 130°, so the full arc is symmetric about 270°, the top of the
        // oval in Compose's clockwise-from-3-o'clock angles.
        drawArc(
            color = Color.White.copy(alpha = 0.22f), startAngle = 205f, sweepAngle = 130f * outer.coerceAtMost(1f), useCenter = false,
            topLeft = Offset(markLeft + markWidth * 0.07f, markTop + markHeight * 0.02f),
            size = Size(outerArcDiameter, outerArcHeight),
            style = Stroke(width = stroke * 2.2f, cap = StrokeCap.Round),
        )
        drawArc(
            color = Color.White, startAngle = 205f, sweepAngle = 130f * outer.coerceAtMost(1f), useCenter = false,
            topLeft = Offset(markLeft + markWidth * 0.07f, markTop + markHeight * 0.02f),
            size = Size(outerArcDiameter, outerArcHeight),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        }
    }
    // The inner arc rotates in from +70° while the outer arc comes from -70°. The two arcs turn in
    // opposite directions as they grow.
    if (inner > 0f) {
        withTransform({ rotate((1f - inner.coerceAtMost(1f)) * 70f, center) }) {
        // The inner arc runs from 210° over 120°, so it is also centred on 270°. Its halo is drawn
        // first, like the outer arc's.
        drawArc(
            color = Color.White.copy(alpha = 0.22f), startAngle = 210f, sweepAngle = 120f * inner.coerceAtMost(1f), useCenter = false,
            topLeft = Offset(innerLeft, innerTop),
            size = Size(innerArcDiameter, innerArcHeight),
            style = Stroke(width = stroke * 2.2f, cap = StrokeCap.Round),
        )
        drawArc(
            color = Color.White, startAngle = 210f, sweepAngle = 120f * inner.coerceAtMost(1f), useCenter = false,
            topLeft = Offset(innerLeft, innerTop),
            size = Size(innerArcDiameter, innerArcHeight),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        }
    }

    // bell falls with overshoot, then swings on its hanger
    if (bell > 0f) {
        // pivot is the hanger point. The bell's scale and its swing rotation both use it, so the
        // bell grows and swings about the point it hangs from.
        val cx = markLeft + markWidth * 0.50f
        val hangerY = markTop + markHeight * 0.43f
        val pivot = Offset(cx, hangerY)
        // The clamp makes the bell fall from half the canvas height above to rest at 0 and stop
        // there. Any overshoot of bell past 1 goes into the scale instead.
        val drop = (1f - bell.coerceAtMost(1f)) * (-size.height * 0.5f)
        // scale follows the drop's overshoot, capped at 1.3
        val overshoot = bell.coerceIn(0f, 1.30f)
        withTransform({ rotate(swing, pivot = pivot) }) {
            withTransform({ scale(overshoot, overshoot, pivot = pivot) }) {
            // The body's top is 1% of the mark height below the hanger. The knob circle drawn at
            // the hanger overlaps the body's top edge.
            val top = markTop + markHeight * 0.44f + drop
            // The outline mirrors about cx (0.29 and 0.71, 0.22 and 0.78): curved shoulders down
            // to a waist, then a flared lip at top + 0.40 of the mark height.
            val body = Path().apply {
                moveTo(cx, top)
                cubicTo(markLeft + markWidth * 0.35f, top, markLeft + markWidth * 0.29f, top + markHeight * 0.12f, markLeft + markWidth * 0.29f, top + markHeight * 0.24f)
                lineTo(markLeft + markWidth * 0.29f, top + markHeight * 0.32f)
                lineTo(markLeft + markWidth * 0.22f, top + markHeight * 0.40f)
                lineTo(markLeft + markWidth * 0.78f, top + markHeight * 0.40f)
                lineTo(markLeft + markWidth * 0.71f, top + markHeight * 0.32f)
                lineTo(markLeft + markWidth * 0.71f, top + markHeight * 0.24f)
                cubicTo(markLeft + markWidth * 0.71f, top + markHeight * 0.12f, markLeft + markWidth * 0.65f, top, cx, top)
                close()
            }
            drawPath(body, Color.White)
            drawCircle(
                color = Color.White,
                radius = markWidth * 0.04f,
                center = Offset(cx, markTop + markHeight * 0.43f + drop),
            )
            }
            // the clapper swings at 70% of the bell's angle
            withTransform({ rotate(swing * 0.7f, pivot = pivot) }) {
                // The clapper sits below the lip at 0.91 of the mark height and outside the scale
                // transform. It does not take the overshoot scale; its radius grows with bell up
                // to 0.07 of the mark width instead.
                val clapperTop = markTop + markHeight * 0.91f + drop
                drawCircle(
                    color = Gold,
                    radius = markWidth * 0.07f * bell.coerceAtMost(1f),
                    center = Offset(cx, clapperTop),
                )
            }
        }
    }
}
