/*
 * Animates a pager back to the page before its current one.
 */
package studio.bellelio

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPreviousPage(state: PagerState) {
    state.animateScrollToPage(state.currentPage - 1)
}
