/*
 * Renders the body of a multi-step top-up guide dialog: an animated step panel, a row of page
 * dots, a primary button and a row of secondary text buttons. The caller owns the current page in
 * a MutableIntState and passes `last`, the index of the final step. The buttons here move that
 * index forward or back, and the panel, dots and button labels recompose from it. Topping up and
 * dismissing are passed back to the caller through `onTopUp` and `onDismiss`. Step content is read
 * from `steps` by index, so the list needs at least `last + 1` entries.
 */
package com.velvinor.hotspot.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.R

/**
 * `page` is expected to stay within 0..last, because the content reads `steps[idx]` directly.
 * Nothing in this function clamps the value. Only the next and back buttons below change it, and
 * each moves it by one.
 */
@Composable
private fun TopupGuideDialogContent(
    steps: List<GuideStep>,
    info: TopupGuideInfo,
    brandColor: Color,
    page: MutableIntState,
    last: Int,
    onTopUp: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── Slide + fade transition between steps ──
        AnimatedContent(
            targetState = page.intValue,
            transitionSpec = {
                val forward = targetState > initialState
                (slideInHorizontally(tween(320, easing = FastOutSlowInEasing)) { full ->
                    if (forward) -full else full
                } + fadeIn(tween(220)))
                    .togetherWith(
                        slideOutHorizontally(tween(320, easing = FastOutSlowInEasing)) { full ->
                            if (forward) full else -full
                        } + fadeOut(tween(160)),
                    )
            },
            label = "guide",
        ) { idx ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The same `info` header is drawn on every step, so it slides along with each page
                // change.
                Step1Header(info, brandColor)
                Spacer(Modifier.height(18.dp))
                // Content is read through the lambda's `idx`, not `page.intValue`. This lets the
                // outgoing copy keep showing its own step while the animation runs.
                StepTitle(steps[idx].info.title, brandColor)
                Spacer(Modifier.height(16.dp))
                Box(
                    modifier = Modifier
                        .size(130.dp)
                        .clip(CircleShape)
                        .background(steps[idx].bg, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        steps[idx].icon,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(46.dp),
                    )
                }
                Spacer(Modifier.height(18.dp))
                GuidePointCard(steps[idx].info)
            }
        }

        Spacer(Modifier.height(10.dp))
        // ── Page dots ──
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Draws one dot per step. For example, with last = 2 and page = 1 there are three
            // dots, and only the middle one is widened from 7 dp to 22 dp at full brand colour.
            repeat(last + 1) { i ->
                val active = i == page.intValue
                Box(
                    modifier = Modifier
                        .height(7.dp)
                        .width(if (active) 22.dp else 7.dp)
                        .background(
                            if (active) brandColor
                            else brandColor.copy(alpha = 0.3f),
                            CircleShape,
                        ),
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        // Full-width primary action: next step, or top up on the final step
        if (page.intValue < last) {
            Button(
                onClick = { page.intValue += 1 },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandColor),
            ) {
                // The label shows the one-based number of the step it leads to, so on page 0 it
                // reads "2 →".
                Text(
                    "${page.intValue + 2} →",
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                )
            }
        } else {
            Button(
                onClick = onTopUp,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandColor),
            ) {
                // When `canTopUp` is false the button shows the at-max title, but its click still
                // calls `onTopUp`.
                if (info.canTopUp) {
                    Icon(
                        Icons.Filled.Replay,
                        null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    // `maxCap` is formatted into the action string resource.
                    Text(
                        stringResource(R.string.devicedetail_topup_dialog_action, info.maxCap),
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    Text(
                        stringResource(R.string.device_detail_at_max_title),
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                    )
                }
            }
        }

        // Secondary actions — mid steps offer "Top up now", the last step offers going back
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            // Dismiss is offered on every page.
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.devicedetail_topup_guide_fix_title)) }
            // The range `1..<last` leaves out both the first and the final page. With last = 3,
            // only pages 1 and 2 show this shortcut.
            if (page.intValue in 1..<last) {
                TextButton(onClick = { onTopUp() }) {
                    Text(
                        stringResource(R.string.device_detail_top_up_now_title),
                        color = brandColor, fontWeight = FontWeight.Bold,
                    )
                }
            } else if (page.intValue == last && last > 0) {
                TextButton(onClick = { page.intValue -= 1 }) {
                    Text(stringResource(R.string.devicedetail_delete_dialog_cancel),
                        color = brandColor, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
