/*
 * Animates the pager to the chosen page, skipping the animation when it is already there.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToChosenPage(pager: PagerState, chosenIndex: Int) {
    if (pager.currentPage != chosenIndex) pager.animateScrollToPage(chosenIndex)
}
