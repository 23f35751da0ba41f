/*
 * Builds the visual pieces of the auth screens in Compose: a dark hero header with drifting colour
 * clouds, ripples around a floating logo and fading title text, a card that overlaps the hero's
 * lower edge, a fingerprint toggle tile, a numbered step indicator and an icon-and-text perk row.
 * Each composable holds only its own animation state, and callers supply text, flags and
 * callbacks. The hero and the sheet each run a one-shot 0-to-1 entrance animation when they enter
 * composition, with the sheet's starting 120 ms later. The hero, the perk tile and reached step
 * circles share AuthHeroBrush and the literal palette values.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.components.IshaarMark
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Design atoms for the auth screens: an animated hero backdrop, a sheet
// that lifts over it, and small presentational cues.

// Auth palette. The hero stays dark in light and dark mode alike, so the
// colours are literal rather than theme-derived.
internal val AuthInk     = Color(0xFF0B0D22) // deep navy ground
/**
 * Tints the upper-left aurora cloud and the logo shadow, and is reused for the active step label,
 * reached connectors and the sheet shadow.
 */
internal val AuthViolet  = Color(0xFF7C5CFF) // violet halo
/**
 * Serves both as a cloud tint and as the last stop of AuthHeroBrush.
 */
internal val AuthAzure   = Color(0xFF4F8CFF) // azure halo
/**
 * Colours the ripple rings and the selected fingerprint tile, with no light or dark variant.
 */
internal val AuthMint    = Color(0xFF2FD8A4)
/**
 * With no start or end given, linearGradient runs from the top-left to the bottom-right of
 * whatever area it fills, so the logo, step circles and perk tiles each get the full sweep.
 */
internal val AuthHeroBrush = Brush.linearGradient(
    listOf(Color(0xFF6A4DF5), Color(0xFF8E5CFF), AuthAzure),
)

// ─── Hero — slow aurora drift + breathing ishaar mark + wifi ripple ───
// Soft colour clouds orbit the backdrop, the logo floats vertically and
// scales in, and expanding ripples radiate from it.
@Composable
fun AuthHero(
    title: String,
    subtitle: String,
    // When set, a back button is shown at the start of the hero's top row.
    onBack: (() -> Unit)? = null,
    // Per-screen tuning of the logo size and the space below the texts.
    logoSize: Dp = 86.dp,
    bottomPadding: Dp = 56.dp,
    // Optional pill shown at the end of the hero's top row.
    badge: String? = null,
) {
    // One infinite transition drives three independent loops, and all of them keep running for as
    // long as the hero stays composed.
    val t = rememberInfiniteTransition(label = "auth-hero")
    // Slow phase shared by the three aurora clouds.
    val aDrift   = t.animateFloat(0f, 1f, infiniteRepeatable(tween(12_000, easing = LinearEasing), RepeatMode.Restart), label = "drift")
    // Ripple radiates continuously outward.
    val ripple   = t.animateFloat(0f, 1f, infiniteRepeatable(tween(2_400, easing = LinearEasing), RepeatMode.Restart), label = "wave")
    // Logo "living presence": a gentle vertical glide.
    val float    = t.animateFloat(-4f, 4f, infiniteRepeatable(tween(2_600, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "float")

    // One-shot entrance: logo scales in + fades, texts fade + lift.
    val enter = remember { Animatable(0f) }
    // Keyed on Unit, so the entrance plays once per entry into composition and is not replayed on
    // recomposition.
    LaunchedEffect(Unit) { enter.animateTo(1f, tween(800, easing = EaseOutExpo)) }

    // The bottom corners are clipped so the clouds, drawn far larger than the box, are cut off
    // along the rounded edge that the sheet overlaps.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 40.dp, bottomEnd = 40.dp))
            .background(AuthInk),
    ) {
        // Drifting aurora — clouds orbit once a cycle, each on its own path.
        Canvas(Modifier.matchParentSize()) {
            // Maps the 0..1 drift phase to a full turn in radians, so every cloud returns to its
            // start each 12 s; at phase 0.25 the angle is π/2 and the violet cloud sits at x =
            // 0.2w, y = 0.35h.
            val angle = aDrift.value * 2f * PI.toFloat()
            // Violet travels an ellipse centred at (0.2w, 0.25h) with half-axes of 0.12w and
            // 0.10h.
            cloud(
                this, AuthViolet,
                center = Offset(size.width * (0.2f + 0.12f * cos(angle)), size.height * (0.25f + 0.10f * sin(angle))),
                radius = size.width * 0.80f, peak = 0.65f,
            )
            // Swapping sin and cos makes azure go round its ellipse about (0.9w, 0.75h) in the
            // opposite direction to violet.
            cloud(
                this, AuthAzure,
                center = Offset(size.width * (0.9f + 0.08f * sin(angle)), size.height * (0.75f + 0.10f * cos(angle))),
                radius = size.width * 0.7f, peak = 0.55f,
            )
            // The pink cloud only sways sideways by ±0.2w, and its centre at 1.05h lies below the
            // bottom edge, so only its upper glow shows.
            cloud(
                this, Color(0xFFFF6FD8),
                center = Offset(size.width * (0.55f + 0.2f * sin(angle)), size.height * 1.05f),
                radius = size.width * 0.5f, peak = 0.25f,
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = bottomPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Slot row: a back chevron anchored start, an optional badge
            // anchored end, the whole row kept the same height either way.
            Box(Modifier.fillMaxWidth().height(44.dp)) {
                // Without a callback no button is drawn, but the fixed 44 dp row keeps the logo at
                // the same height.
                if (onBack != null) {
                    Box(
                        Modifier
                            .align(Alignment.CenterStart)
                            .size(44.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White.copy(alpha = 0.14f))
                            .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(14.dp))
                            .clickable(onClick = onBack),
                        contentAlignment = Alignment.Center,
                    ) {
                        // AutoMirrored so the chevron points the right way in RTL.
                        Icon(
                            Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = "رجوع",
                            tint = Color.White,
                        )
                    }
                }
                // CenterEnd follows layout direction, so in right-to-left layouts the badge sits
                // on the left, opposite the back button.
                if (badge != null) {
                    Text(
                        text = badge,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.16f))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Logo stage — larger than the mark so the ripples have room.
            // graphicsLayer carries the scale-in + the vertical float.
            Box(
                Modifier
                    .size(logoSize * 1.9f)
                    .graphicsLayer {
                        // Translation is in pixels, so the logo glides between -4 and 4 px,
                        // reversing every 2.6 s.
                        translationY = float.value
                        // Scale rises from 0.7 to 1.0 with enter; at enter = 0.5 the stage,
                        // ripples included, draws at 0.85.
                        scaleX = 0.7f + 0.3f * enter.value
                        scaleY = 0.7f + 0.3f * enter.value
                        // Alpha follows enter directly, so ripples and mark fade in together from
                        // invisible.
                        alpha = enter.value
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Ripples keep going beyond the mark's edge.
                Canvas(Modifier.fillMaxSize()) {
                    val center = Offset(size.width / 2f, size.height / 2f)
                    // Half the shorter side; for the square stage of 1.9 × logoSize that is 0.95 ×
                    // logoSize, about 81.7 dp at the default 86 dp.
                    val maxR = size.minDimension / 2f
                    repeat(3) { i ->
                        val phase = ((ripple.value + i / 3f) % 1f)
                        // The radius grows from 0.55 × maxR to maxR; at the default size that is
                        // about 45 dp, just outside the mark's 43 dp half-width, out to about 82
                        // dp.
                        val r = maxR * (0.55f + phase * 0.45f)
                        // Fades linearly to 0 at the outer radius, which hides the jump when a
                        // ring wraps back inside; it scales alpha from 0.4 to 0 and stroke width
                        // from 2.6 dp to 0.6 dp.
                        val a = (1f - phase)
                        drawCircle(
                            color = AuthMint.copy(alpha = 0.4f * a),
                            radius = r,
                            center = center,
                            style = Stroke(width = (0.6f + 2f * a).dp.toPx()),
                        )
                    }
                }

                // The mark: gradient squircle with the white ishaar and a
                // violet-tinted shadow.
                val shape = RoundedCornerShape(logoSize * 0.30f)
                // The shadow comes before clip so it is drawn outside the squircle instead of
                // being clipped away.
                Box(
                    modifier = Modifier
                        .size(logoSize)
                        .shadow(24.dp, shape, ambientColor = AuthViolet, spotColor = AuthViolet)
                        .clip(shape)
                        .background(AuthHeroBrush),
                    contentAlignment = Alignment.Center,
                ) {
                    // The glyph fills 62% of the squircle, leaving a 19% margin on each side.
                    IshaarMark(Color.White, Modifier.size(logoSize * 0.62f))
                }
            }

            Spacer(Modifier.height(6.dp))
            Text(
                title,
                modifier = Modifier.graphicsLayer {
                    // The title rises 30 px and the subtitle 40 px, both landing as enter reaches
                    // 1, so the subtitle appears to travel slightly faster.
                    alpha = enter.value; translationY = (1f - enter.value) * 30f
                },
                color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            // A blank subtitle drops both the text and its spacer, so no empty gap is left.
            if (subtitle.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    subtitle,
                    modifier = Modifier.graphicsLayer {
                        alpha = enter.value; translationY = (1f - enter.value) * 40f
                    },
                    color = Color.White.copy(alpha = 0.75f), fontSize = 15.sp,
                    textAlign = TextAlign.Center, lineHeight = 22.sp,
                )
            }
        }
    }
}

/**
 * Fills a circle with a radial gradient from the peak alpha at the centre to transparent at the
 * radius, so the cloud has no visible edge; the hero's Canvas passes its own DrawScope as scope.
 */
private fun cloud(scope: DrawScope, color: Color, center: Offset, radius: Float, peak: Float) {
    scope.drawCircle(
        brush = Brush.radialGradient(
            listOf(color.copy(alpha = peak), Color.Transparent),
            center = center, radius = radius,
        ),
        radius = radius, center = center,
    )
}

// ─── Sheet — the form docks into the hero ───
@Composable
fun AuthSheet(
    // How far the sheet is pulled up over the hero.
    lift: Dp = 36.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Entrance: the sheet slides up from below while fading in, on a small
    // delay so the hero settles first.
    val enter = remember { Animatable(0f) }
    // The 120 ms delay lets the hero's 800 ms entrance get ahead before the card moves.
    LaunchedEffect(Unit) {
        enter.animateTo(1f, tween(700, delayMillis = 120, easing = EaseOutExpo))
    }
    // Order matters: the outer padding insets the card, offset pulls it up by lift into the hero,
    // graphicsLayer animates the slide and fade, shadow precedes clip so it shows round the 30 dp
    // corners, and the last padding is inner spacing for content.
    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .offset(y = -lift)
            .graphicsLayer {
                alpha = enter.value
                // Starts 80 px below its resting spot, on top of the fixed negative offset, and
                // settles at 0.
                translationY = (1f - enter.value) * 80f
            }
            .fillMaxWidth()
            .shadow(26.dp, RoundedCornerShape(30.dp), ambientColor = AuthViolet.copy(alpha = 0.25f), spotColor = AuthViolet.copy(alpha = 0.25f))
            .clip(RoundedCornerShape(30.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 20.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

// ─── Fingerprint — breathing biometric cue ───
@Composable
fun FingerprintButton(
    selected: Boolean,
    size: Dp = 66.dp,
    onClick: () -> Unit,
) {
    val t = rememberInfiniteTransition(label = "fp")
    // Glow swings 0.2 to 0.6 and back over 1.4 s each way, but it only changes what is drawn while
    // selected is true.
    val glow = t.animateFloat(0.2f, 0.6f, infiniteRepeatable(tween(1_400, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "glow")
    // Used only for the background fill; the border and icon pick their colours separately.
    val tint = if (selected) AuthMint else MaterialTheme.colorScheme.onSurface
    // When selected, fill alpha ranges 0.116 to 0.148 and border alpha 0.48 to 0.64 with the glow;
    // when not, the fill is a fixed 0.05 and the border takes the theme outline.
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(20.dp))
            .background(tint.copy(alpha = if (selected) 0.10f + 0.08f * glow.value else 0.05f))
            .border(1.5.dp, if (selected) AuthMint.copy(alpha = 0.4f + 0.4f * glow.value) else MaterialTheme.colorScheme.outline, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // When selected, the icon uses a darker fixed green rather than AuthMint so it stands out
        // against the mint-tinted tile.
        Icon(
            Icons.Rounded.Fingerprint,
            contentDescription = "الدخول بالبصمة",
            modifier = Modifier.size(size * 0.55f),
            tint = if (selected) Color(0xFF14A37F) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
        )
    }
}

// ─── Step progress ───
@Composable
fun AuthSteps(labels: List<String>, current: Int) {
    // Every step gets an equal-weight column, so the row splits its width evenly whatever the
    // label lengths.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Steps before current are done, the one equal to current is active, and later ones are
        // pending; a current of labels.size or more marks all done, and a negative one marks none.
        labels.forEachIndexed { i, label ->
            val done = i < current
            val active = i == current
            // Animates over 400 ms, but only whether it passes 0.5 is read, so the circle's look
            // flips partway through rather than blending.
            val fill = animateFloatAsState(if (done || active) 1f else 0f, tween(400), label = "step")
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The connector before the circle is hidden on the first step and turns violet
                    // once this step is reached.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(3.dp)
                            .background(if (i == 0) Color.Transparent else (if (done || active) AuthViolet else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))),
                    )
                    Box(
                        Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(if (fill.value > 0.5f) AuthHeroBrush else Brush.linearGradient(listOf(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.surface)))
                            .border(1.5.dp, if (fill.value > 0.5f) Color.Transparent else MaterialTheme.colorScheme.outline, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Done steps show a check, while active and pending ones show their
                        // 1-based number, white on the gradient when active.
                        if (done) {
                            androidx.compose.material3.Icon(Icons.Rounded.Check, null, Modifier.size(16.dp), tint = Color.White)
                        } else {
                            Text("${i + 1}", color = if (active) Color.White else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // The connector after the circle is hidden on the last step and turns violet
                    // only when this step is done, which always matches the next step's reached
                    // connector.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(3.dp)
                            .background(if (i == labels.lastIndex) Color.Transparent else (if (done) AuthViolet else MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))),
                    )
                }
                Spacer(Modifier.height(6.dp))
                // maxLines = 1 keeps every label on one line inside its equal-width column.
                Text(
                    label,
                    color = if (active) AuthViolet else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    fontSize = 11.5.sp,
                    fontWeight = if (active) FontWeight.ExtraBold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

// ─── Perk row — icon tile + title/line ───
@Composable
fun AuthPerk(icon: ImageVector, title: String, line: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // A 44 dp gradient tile matching the hero's back-button size and corner radius.
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(AuthHeroBrush),
            contentAlignment = Alignment.Center,
        ) {
            androidx.compose.material3.Icon(icon, null, Modifier.size(22.dp), tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        // The weight makes the text take the remaining width and wrap there, rather than pushing
        // the row past the screen edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            Text(line, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f), fontSize = 12.5.sp, lineHeight = 18.sp)
        }
    }
}
