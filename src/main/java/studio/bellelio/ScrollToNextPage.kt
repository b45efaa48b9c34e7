/*
 * Animates a pager to the page after its current one.
 */
package studio.bellelio

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToNextPage(state: PagerState) {
    state.animateScrollToPage(state.currentPage + 1)
}
