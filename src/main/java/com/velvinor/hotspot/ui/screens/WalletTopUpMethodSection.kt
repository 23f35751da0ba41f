/*
 * Renders the payment-method picker for a wallet top-up from AuthUiState, showing a skeleton or a
 * spinner until methods exist. The selection lives in the view model. Chips call
 * selectPaymentMethod directly, and the pager calls it when a swipe settles on another page. Two
 * effects keep the pager and the selection in step: a new selection moves the pager, and a settled
 * page feeds back only when its id differs. Pages shrink as they slide off centre, and dots under
 * the pager mark the current page in its method's card colour.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.DepositCardSkeleton
import com.velvinor.hotspot.ui.components.parseCardColor
import kotlin.math.absoluteValue

/** قسم طريقة الدفع: Pager قابل للسحب بين الطرق، مع شريط اختيار ومؤشرات عند تعددها. */
@Composable
internal fun WalletTopUpMethodSection(
    state: AuthUiState,
    muted: Color,
    viewModel: AuthViewModel,
    brand: Color,
) {
    if (state.paymentMethodsLoading && state.paymentMethods.isEmpty()) {
        DepositCardSkeleton()
        return
    }
    // Reached only when the list is empty and not loading, because the loading case already
    // returned with the skeleton.
    if (state.paymentMethods.isEmpty()) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(36.dp), color = muted, strokeWidth = 3.dp)
            }
        }
        return
    }

    // The list is non-empty here, so first() cannot throw; with no selection yet, the first method
    // is shown as picked.
    val method = state.selectedPaymentMethod ?: state.paymentMethods.first()

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val pageCount = state.paymentMethods.size
        // If the chosen id is missing from the list, indexOfFirst gives -1, which becomes page 0.
        // For example, ids [a, b, c] with b selected give 1, and an unknown z gives 0.
        val pickedIndex = state.paymentMethods.indexOfFirst { it.id == method.id }.coerceAtLeast(0)
        // initialPage applies only when the state is first created, while the pageCount lambda
        // rereads the list size so the pager follows a list that grows or shrinks.
        val pagerState = rememberPagerState(
            initialPage = pickedIndex,
            pageCount = { state.paymentMethods.size },
        )

        // Selecting by swiping: the settled page becomes the chosen method.
        LaunchedEffect(pagerState.settledPage) {
            // The settled page can outlast a shrunken list; getOrNull then yields null and the
            // effect does nothing.
            val newMethod = state.paymentMethods.getOrNull(pagerState.settledPage) ?: return@LaunchedEffect
            // Comparing ids stops a settle on the already-selected method from selecting it again.
            // With a null selection, settling on page 0 still selects the first method.
            if (newMethod.id != state.selectedPaymentMethod?.id) viewModel.selectPaymentMethod(newMethod)
        }
        // A chip tap changes pickedIndex and jumps the pager without animation; the settle effect
        // then finds matching ids and makes no call.
        LaunchedEffect(pickedIndex) { pagerState.scrollToPage(pickedIndex) }

        if (state.paymentMethods.size > 1) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Chips are highlighted against the fallback-aware method, so the first chip is
                // marked even before anything is selected.
                state.paymentMethods.forEach { chipMethod ->
                    MethodChip(
                        method = chipMethod,
                        logo = state.methodLogos[chipMethod.id],
                        selected = chipMethod.id == method.id,
                        onClick = { viewModel.selectPaymentMethod(chipMethod) },
                    )
                }
            }
        }

        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth(),
            pageSpacing = 12.dp,
        ) { page ->
            val pageMethod = state.paymentMethods[page]
            // Each page hands NavCard the whole list and the selected method; its own pageMethod
            // only supplies the colour for card1Brand.
            val picked = state.selectedPaymentMethod ?: state.paymentMethods.first()
            // The badge follows currentPage, which changes during a swipe, while the selection
            // waits for settledPage.
            val selected = pagerState.currentPage == page
            // Keyed on the colour string, so parsing reruns only when that string changes.
            val card1Brand = remember(pageMethod.cardColor) { parseCardColor(pageMethod.cardColor) }
            val graphicsLayer = Modifier.graphicsLayer {
                // Distance in pages from the page now in view, including the partial swipe
                // fraction.
                val pageOffset = (
                    (pagerState.currentPage - page) + pagerState.currentPageOffsetFraction
                    ).absoluteValue
                // An offset of 0 gives scale 1, an offset of 0.5 gives 0.97, and an offset of 1 or
                // more is clamped to 0.94.
                val scale = lerp(0.94f, 1f, 1f - pageOffset.coerceIn(0f, 1f))
                scaleX = scale
                scaleY = scale
            }
            NavCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(graphicsLayer),
                methods = state.paymentMethods,
                logos = state.methodLogos,
                picked = picked,
                card1Brand = card1Brand,
                brand = brand,
                muted = muted,
                showSelectedBadge = selected,
            )
        }

        if (pageCount > 1) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                repeat(pageCount) { i ->
                    val active = i == pagerState.currentPage
                    // The active dot animates out to 22dp wide and the others shrink back to 7dp,
                    // all at a fixed 7dp height.
                    val dotWidth by animateDpAsState(if (active) 22.dp else 7.dp, label = "dot")
                    val dotMethod = state.paymentMethods[i]
                    val dotColor = parseCardColor(dotMethod.cardColor)
                    val base = Modifier
                        .padding(horizontal = 3.dp)
                        .size(width = dotWidth, height = 7.dp)
                        .clip(RoundedCornerShape(50))
                    // The active dot is drawn in its own method's card colour, and inactive dots
                    // use the muted colour at 30% alpha.
                    Box(
                        modifier = base.background(if (active) dotColor else muted.copy(alpha = 0.3f)),
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text("اسحب للتبديل", color = muted, fontSize = 12.sp)
            }
        }
    }
}
