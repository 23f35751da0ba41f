/*
 * Animates a pager one page forward from its current page, suspending until the scroll finishes.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.pager.PagerState

private class NextPageScroller(
    private val pager: PagerState,
) {
    suspend fun scrollToNext() {
        pager.animateScrollToPage(pager.currentPage + 1)
    }
}
