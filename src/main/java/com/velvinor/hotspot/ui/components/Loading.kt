/*
 * Draws placeholder UI for loading states: a spinner with a caption, a softly pulsing bar, and a
 * card-sized skeleton built from such bars. Each skeleton composable runs its own infinite
 * transition and turns the animated value into a translucent onSurface background, so its colors
 * follow the current Material theme. The card skeleton stacks three SkeletonBlocks, and their 850
 * ms pulse runs independently of the card's own 900 ms pulse.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fills the available width at exactly minHeight dp and centers the spinner and message inside it.
 * minHeight is applied as a fixed height, so the box neither grows nor shrinks with its content.
 */
@Composable
fun LoadingPane(
    message: String = "جارٍ التحميل…",
    modifier: Modifier = Modifier,
    minHeight: Int = 160
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(minHeight.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(34.dp),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 3.dp
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun SkeletonBlock(
    modifier: Modifier = Modifier,
    height: Int = 18,
    cornerRadius: Int = 8
) {
    // The transition keeps running while this block stays in composition. Alpha swings from 0.28
    // to 0.55 and back, and each leg takes 850 ms.
    val transition = rememberInfiniteTransition(label = "skeleton")
    val alpha = transition.animateFloat(
        initialValue = 0.28f,
        targetValue = 0.55f,
        animationSpec = infiniteRepeatable(
            animation = tween(850),
            repeatMode = RepeatMode.Reverse
        ),
        label = "skeleton-alpha"
    )

    // The fill alpha is the animated value times 0.22, so it pulses between about 0.062 and 0.121.
    // Both height and cornerRadius are read as dp.
    Box(
        modifier = modifier
            .height(height.dp)
            .clip(RoundedCornerShape(cornerRadius.dp))
            .background(
                MaterialTheme.colorScheme.onSurface.copy(
                    alpha = alpha.value * 0.22f
                )
            )
    )
}

/**
 * نسخة خفيفة تمامًا من DepositCard:
 * لا تستخدم logoBitmap، ولا Compose Canvas، فقط Box + RoundedCornerShape.
 */
@Composable
fun DepositCardSkeleton(modifier: Modifier = Modifier) {
    // Pulses from 0.2 to 0.4 over 900 ms per leg. After the 0.18 factor below, this gives a card
    // fill alpha between 0.036 and 0.072.
    val transition = rememberInfiniteTransition(label = "card-skeleton")
    val alpha = transition.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "card-skeleton-alpha"
    )

    // Width fills the parent and height follows the 1.85 ratio, so a card 370 dp wide is 200 dp
    // tall.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1.85f)
            .clip(RoundedCornerShape(20.dp))
            .background(
                MaterialTheme.colorScheme.onSurface.copy(alpha = alpha.value * 0.18f)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SkeletonBlock(
                modifier = Modifier.fillMaxWidth(0.55f),
                height = 22
            )
            // This spacer adds to the 10 dp spacedBy gaps. As a result, the first and second bars
            // sit 34 dp apart, while the second and third sit 10 dp apart.
            Spacer(Modifier.height(14.dp))
            SkeletonBlock(
                modifier = Modifier.fillMaxWidth(0.42f),
                height = 20
            )
            SkeletonBlock(
                modifier = Modifier.fillMaxWidth(0.34f),
                height = 14
            )
        }
    }
}
