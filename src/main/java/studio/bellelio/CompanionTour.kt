/*
 * Shows a four-step onboarding tour as a horizontal pager, with a step counter, a segmented
 * progress bar, an illustrated preview, a title, instructions, and Back and Next controls.
 * CompanionTour owns the PagerState and a coroutine scope, and every button or back press moves
 * pages through goTo, which jumps or animates depending on a reduced-motion flag read from shared
 * preferences. Each pager page keeps its own reveal value from 0 to 1 and replays it when that
 * page settles. TourPreview turns that value into one of four scenes, and TourMatchBoard draws the
 * last one on a Canvas. Skipping, pressing back on the first page, or pressing the final button
 * calls finishTour on the Studio object.
 */
package studio.bellelio

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.nativeCanvas
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The order matters because a step's index selects its scene in TourPreview: 0, 1 and 2 have fixed
 * scenes and any later index gets the match board. The list size sets the page count, the "of N"
 * label and the number of progress segments.
 */
private val tourSteps = listOf(
    TourStep(
        "Meet your companions",
        "Browse Discover by world or personality. Tap a portrait to meet the companion behind it."
    ),
    TourStep(
        "Start a conversation",
        "Open Chat from a companion’s profile and say hello. Each companion has their own voice, and a good conversation can grow your affinity."
    ),
    TourStep(
        "Open their gallery",
        "Swipe through a companion’s photos and videos. More moments open as your affinity grows, or you can spend coins to unlock one early."
    ),
    TourStep(
        "Play and earn coins",
        "Tap Daily rewards to claim your coins. Win the daily match-three for 25 more. To play for affinity, start a game from a companion’s profile."
    ),
)

@Composable
fun CompanionTour(vm: Studio) {
    val pager = rememberPagerState(pageCount = { tourSteps.size })
    val scope = rememberCoroutineScope()
    // currentPage is read during composition, so the counter, progress bar and buttons recompose
    // as it changes, including partway through a swipe.
    val page = pager.currentPage
    // Reduced-motion preference: jump between pages and show previews without animating.
    val reduced = LocalContext.current
        .getSharedPreferences("paper_keepsakes", Context.MODE_PRIVATE)
        .getBoolean("reduced", false)

    // With page 0 the back press leaves the tour. Otherwise it moves one page back, using the page
    // captured when this composition ran.
    BackHandler {
        if (page == 0) vm.finishTour()
        else scope.goTo(pager, page - 1, reduced)
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // page is zero-based, so page 2 shows "Step 3 of 4".
            Text("Step ${page + 1} of ${tourSteps.size}", color = dim, fontSize = 14.sp)
            Link("Skip tour", vm::finishTour)
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Each segment gets an equal share of the width. Segments up to and including the
            // current page are filled, so on page 1 the first two are rose and the other two use
            // the line colour.
            tourSteps.indices.forEach { index ->
                Spacer(
                    Modifier
                        .weight(1f)
                        .height(4.dp)
                        .background(
                            if (index <= page) rose else line,
                            rounded,
                        )
                )
            }
        }

        // weight(1f) gives the pager all the height left between the header and the button row.
        // Swiping moves pages directly, without going through goTo.
        HorizontalPager(
            pager,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            pageSpacing = 16.dp,
        ) { stepPage ->
            val reveal = remember { Animatable(if (reduced) 1f else 0f) }
            // The effect restarts whenever the settled page or the preference changes. With
            // reduced motion every page snaps to fully shown. Otherwise only the page that has
            // just settled replays its 650 ms reveal, and the other pages keep their current
            // value.
            LaunchedEffect(pager.settledPage, reduced) {
                if (reduced) reveal.snapTo(1f)
                else if (pager.settledPage == stepPage) {
                    // Snapping to 0 first makes the replay start from hidden even when this page
                    // was already fully revealed from an earlier visit.
                    reveal.snapTo(0f)
                    reveal.animateTo(1f, tween(650, easing = FastOutSlowInEasing))
                }
            }

            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Capping the width keeps the text readable on wide screens, and the vertical
                // scroll keeps long instructions reachable on short ones.
                Column(
                    Modifier
                        .widthIn(max = 460.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // reveal.value is read here during composition, so the preview recomposes on
                    // every frame of the animation.
                    TourPreview(stepPage, reveal.value, vm)
                    Title(tourSteps[stepPage].title, 34)
                    Text(
                        tourSteps[stepPage].instructions,
                        color = dim,
                        fontSize = 17.sp,
                        lineHeight = 24.sp,
                    )
                }
            }
        }

        Row(
            Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Back button only exists from the second page on.
            if (page > 0) {
                // The button is disabled while the pager is moving, so a tap cannot launch another
                // goTo from a page value that is about to change.
                OutlinedButton(
                    onClick = { scope.goTo(pager, page - 1, reduced) },
                    enabled = !pager.isScrollInProgress,
                ) { Text("Back") }
            }
            Btn(
                if (page == tourSteps.lastIndex) "Explore Discover" else "Next",
                enabled = !pager.isScrollInProgress,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 50.dp),
            ) {
                // On the last step this button leaves the tour instead of moving forward.
                if (page == tourSteps.lastIndex) vm.finishTour()
                else scope.goTo(pager, page + 1, reduced)
            }
        }
    }
}

/**
 * The launch runs in the scope remembered by CompanionTour, so the scroll continues after the
 * click callback returns. The target is an absolute page, and callers only pass page plus or minus
 * one after checking the bounds.
 */
private fun CoroutineScope.goTo(pager: PagerState, page: Int, reduced: Boolean) {
    launch {
        if (reduced) pager.scrollToPage(page)
        else pager.animateScrollToPage(page)
    }
}

@Composable
private fun TourPreview(page: Int, reveal: Float, vm: Studio) {
    // The aspect ratio fixes the height from the width, so a 366 dp wide preview is 300 dp tall.
    // BoxWithConstraints exposes maxWidth and maxHeight, which the scenes use for sizing.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1.22f)
            .clip(rounded)
            .background(Color(0xFF513044)),
        contentAlignment = Alignment.Center,
    ) {
        when (page) {
            0 -> {
                listOf(
                    R.drawable.onboard_motoko,
                    R.drawable.onboard_misato,
                    R.drawable.onboard_faye,
                ).forEachIndexed { index, image ->
                    val shift = listOf(-0.23f, 0.23f, 0f)[index] * reveal
                    // The cards are drawn in list order, so the centred third card, set 6 dp
                    // lower, sits on top of the other two.
                    Image(
                        painterResource(image),
                        null,
                        Modifier
                            .offset(x = maxWidth * shift, y = if (index == 2) 6.dp else 0.dp)
                            .rotate(shift * 45f)
                            .size(width = maxWidth * 0.41f, height = maxHeight * 0.79f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(paper)
                            .padding(3.dp),
                        contentScale = ContentScale.Crop,
                    )
                }
            }

            1 -> {
                Image(
                    painterResource(R.drawable.onboard_motoko),
                    null,
                    Modifier.fillMaxSize(),
                    alignment = Alignment.TopCenter,
                    contentScale = ContentScale.Crop,
                )
                // The greeting is taken from the first hero whose id is "motoko". A missing or
                // blank greeting falls back to the fixed line.
                val greeting = vm.heroes
                    .firstOrNull { it.optString("id") == "motoko" }
                    ?.optString("greeting")
                    ?.takeIf { it.isNotBlank() }
                    ?: "The city gets quieter from up here. What do you notice first?"
                // As reveal goes from 0 to 1, the bubble rises 15 dp and fades in, so at 0.5 it
                // sits 7.5 dp low at half opacity. The small 3 dp bottom-start corner gives it the
                // shape of a speech bubble.
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(14.dp)
                        .fillMaxWidth(0.86f)
                        .offset(y = 15.dp * (1f - reveal))
                        .alpha(reveal)
                        .background(
                            plum,
                            RoundedCornerShape(16.dp, 16.dp, 16.dp, 3.dp),
                        )
                        .padding(12.dp)
                ) {
                    Text("Motoko", color = rose, fontSize = 13.sp)
                    Text(greeting, color = ink, fontSize = 15.sp, lineHeight = 19.sp)
                }
            }

            2 -> {
                Image(
                    painterResource(R.drawable.onboard_misato),
                    null,
                    Modifier.fillMaxSize(),
                    alignment = Alignment.TopCenter,
                    contentScale = ContentScale.Crop,
                )
                // The tint overlay starts at 0.68 alpha and clears as reveal reaches 1, so the
                // photo appears to brighten as it opens.
                Spacer(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Color(0xFF432D42).copy(alpha = (1f - reveal) * 0.68f)
                        )
                )
                // The gradient darkens toward the bottom, so the white caption stays readable over
                // any part of the photo.
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color(0xDB21131F))
                            )
                        )
                        .padding(start = 16.dp, top = 28.dp, bottom = 14.dp),
                ) {
                    Text("Misato’s gallery", color = Color.White, fontSize = 19.sp)
                    Text("♥ Affinity", color = Color(0xFFFFDCDE), fontSize = 14.sp)
                }
            }

            else -> {
                // This branch covers page 3 and any higher index.
                TourMatchBoard(reveal)
            }
        }
    }
}

@Composable
private fun TourMatchBoard(reveal: Float) {
    // Both values are remembered, so they are created once rather than on every animation frame.
    // The nine visuals are passed to art.draw one per cell, in row-major order.
    val art = remember { PaperArt("daily") }
    val visuals = remember { intArrayOf(0, 1, 3, 1, 4, 1, 2, 0, 4) }
    Canvas(Modifier.fillMaxSize().linenDesk()) {
        // Each cell is 27% of the smaller side, so the 3×3 grid spans 81% and is centred by
        // starting 1.5 cells before the centre. With a 300 px side, cells are 81 px and the grid
        // is 243 px.
        val cell = size.minDimension * 0.27f
        val left = center.x - cell * 1.5f
        val top = center.y - cell * 1.5f
        repeat(visuals.size) { index ->
            val x = left + index % 3 * cell
            val y = top + index / 3 * cell
            // Cell backgrounds are inset 2 dp on every side. The middle row (indices 3 to 5)
            // brightens from 0.07 to 0.21 alpha as reveal grows.
            drawRoundRect(
                Color.White.copy(alpha = 0.07f + if (index in 3..5) 0.14f * reveal else 0f),
                Offset(x + 2.dp.toPx(), y + 2.dp.toPx()),
                Size(cell - 4.dp.toPx(), cell - 4.dp.toPx()),
                CornerRadius(8.dp.toPx()),
            )
        }
        // The pieces are drawn after all the cells so they sit on top. At full reveal, piece 1
        // drops one row and piece 4 rises one row, so they swap places and the middle row shows
        // the values 1, 1, 1.
        repeat(visuals.size) { index ->
            val dropRows = when (index) {
                1 -> reveal
                4 -> -reveal
                else -> 0f
            }
            // The x coordinate is the centre of the piece's column. The y coordinate is the centre
            // of its row shifted by dropRows. Each piece is drawn at 86% of the cell size.
            art.draw(
                drawContext.canvas.nativeCanvas,
                visuals[index],
                left + (index % 3 + 0.5f) * cell,
                top + (index / 3 + 0.5f + dropRows) * cell,
                cell * 0.86f,
            )
        }
    }
}
