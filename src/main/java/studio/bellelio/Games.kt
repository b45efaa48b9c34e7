/*
 * Renders the arcade: a menu offering two minigames, a game screen that picks its content from the
 * round's kind and status, and the hidden-object round. Round data arrives as the JSONObject
 * vm.game, which these composables only read. Player actions go out through vm.start or vm.move.
 * The hidden-object round polls the clock every 250 ms to show the seconds left, and sends a hint
 * move once the deadline passes. Zoom and the visible quarter are local view state and are never
 * sent anywhere.
 */
package studio.bellelio

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

// Symbols of the twelve hidden objects, indexed like the round's points.
val icons = listOf(
    "\uD83D\uDDDD", "\u231A", "\uD83E\uDDED", "\u2709", "\uD83D\uDC8D", "\u2B50",
    "\uD83E\uDEB6", "\uD83C\uDF19", "\uD83D\uDC1A", "\uD83C\uDF43", "\uD83E\uDDF4", "\uD83E\uDE99"
)

// One line for the minigame result: the affinity gained, or a note that today's rewards are used up.
fun companionRewardText(game: JSONObject): String {
    // Any reward of 0 or below selects the used-up message. The keys are read with getJSONObject
    // and getInt, so a missing reward or xp throws a JSONException.
    val affection = game.getJSONObject("reward").getInt("xp")
    return if (affection > 0) "+$affection affinity" else "No more affinity rewards today"
}

@Composable fun ArcadeMenu(vm: Studio) {
    val rules = vm.state.getJSONObject("rules")
    // Wins still rewarded today are the rule's limit minus today's wins, clamped at zero. For
    // example, a limit of 5 with 7 wins shows 0 rather than -2.
    val rewarded = (rules.getInt("wins") - vm.state.getInt("wins")).coerceAtLeast(0)
    ScrollPage {
        Tag("WITH " + vm.hero.optString("name").uppercase())
        Title("The arcade")
        Text("$rewarded rewarded wins left today · ${rules.getInt("win_xp")} affinity per win.", color = dim)

        Panel {
            KeepsakeSampler(vm.chosen)
            Title(MatchTheme.forHero(vm.chosen).title, 24)
            Text("Swap two tiles and collect 18 of the target symbol in 18 moves.")
            Btn("Play match three") { vm.start("match") }
        }

        Panel {
            Art(vm, vm.chosen, "scene", Modifier.fillMaxWidth().height(136.dp).clip(rounded))
            Title("Hidden in plain sight", 24)
            Text("Find five keepsakes in 75 seconds. A miss costs two seconds.")
            Btn("Play hidden objects") { vm.start("find") }
        }
    }
}

@Composable fun Game(vm: Studio) {
    val game = vm.game
    // A game object without an id means no round is loaded, so the screen draws nothing.
    if (!game.has("id")) return
    val status = game.getString("status")
    val match = game.getString("kind") == "match"
    ScrollPage {
        // Only match rounds without a dailyDate get the hero-themed banner. Daily match rounds get
        // just the title, and hidden-object rounds get the hero tag and the title.
        if (match && !game.has("dailyDate")) {
            val hero = game.getString("hero")
            MatchBanner(vm, hero, MatchTheme.forHero(hero))
        } else {
            if (!match) Tag(vm.hero.optString("name").uppercase())
            Title(if (match) "Daily Paper Keepsakes" else "Hidden in plain sight", 27)
        }
        // Keying PaperRound by round id discards its remembered state when a new round arrives, so
        // a replay starts fresh.
        if (match) key(game.getString("id")) { PaperRound(vm, game) }
        else if (status == "playing") Find(vm, game)
        else Panel {
            Title(if (status == "won") "Round complete" else "Time for a rematch?", 26)
            if (status == "won") Text(companionRewardText(game))
            Btn("Play again") { vm.start(game.getString("kind")) }
            Link("Back to companion") { vm.screen = "profile" }
        }
    }
}

@Composable fun Find(vm: Studio, game: JSONObject) {
    val targets = numbers(game.getJSONArray("targets"))
    val found = numbers(game.getJSONArray("found"))
    val points = game.getJSONArray("points")
    val now = remember { mutableDoubleStateOf(System.currentTimeMillis() / 1000.0) }
    // Remaining time is the deadline minus now, truncated toward zero and clamped. With a deadline
    // of 100.0, now 97.6 gives 2 and now 99.4 gives 0.
    val remain = (game.getDouble("deadline") - now.doubleValue).toInt().coerceAtLeast(0)
    // The ticker restarts for each new round id and stops when Find leaves the composition.
    LaunchedEffect(game.getString("id")) {
        while (true) {
            now.doubleValue = System.currentTimeMillis() / 1000.0
            delay(250)
        }
    }
    // Once the deadline has passed, report it to the server with a hint move. The passing of the
    // deadline is a key too, since remain can reach 0 before it and then no longer changes.
    LaunchedEffect(remain, vm.busy, now.doubleValue >= game.getDouble("deadline")) {
        if (remain == 0 && !vm.busy && now.doubleValue >= game.getDouble("deadline")) {
            vm.move(obj("hint" to true))
        }
    }
    // Zoom and quadrant survive configuration changes through rememberSaveable; the quadrant only
    // takes values 0 to 3.
    val zoomed = rememberSaveable { mutableStateOf(false) }
    val zoomQuadrant = rememberSaveable { mutableIntStateOf(0) }
    Text("$remain seconds  ·  ${found.size}/5 found", color = rose)
    // Lists the targets not yet found, each symbol followed by the object name at the same index.
    val pending = targets.filterNot { it in found }
        .joinToString("   ") { icons[it] + " " + game.getJSONArray("objects").getString(it) }
    Text(pending, color = dim)
    BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(1f).clip(rounded)) {
        val scale = if (zoomed.value) 2f else 1f
        val scaledSize = maxWidth * scale
        // Quadrant 0 shows top-left, 1 top-right, 2 bottom-left and 3 bottom-right. Odd quadrants
        // shift the doubled scene left by one width, and 2 or more shift it up, so quadrant 3 is
        // offset by minus maxWidth on both axes.
        val panX = if (zoomed.value && zoomQuadrant.intValue % 2 == 1) -maxWidth else 0.dp
        val panY = if (zoomed.value && zoomQuadrant.intValue >= 2) -maxWidth else 0.dp
        // The unbounded wrapContentSize lets this box be laid out at twice the container's size,
        // and the container's clip hides the overflow.
        Box(
            Modifier
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .offset(panX, panY)
                .requiredSize(scaledSize)
        ) {
        Art(vm, vm.chosen, "scene", Modifier.fillMaxSize(), ContentScale.FillBounds)
        // Points are fractions of the scene, scaled to the current size and shifted 13 dp up and
        // left. At a scaled size of 300 dp, point (0.5, 0.25) lands at (137, 62). The icon whose
        // index equals hint gets a highlight.
        for (i in 0 until 12) if (i !in found) {
            val pt = points.getJSONArray(i)
            Text(
                icons[i],
                modifier = Modifier
                    .offset(
                        x = (pt.getDouble(0).toFloat() * scaledSize.value - 13f).dp,
                        y = (pt.getDouble(1).toFloat() * scaledSize.value - 13f).dp
                    )
                    .background(if (game.optInt("hint") == i) Color(0xAAFFC7AB) else Color.Transparent),
                fontSize = if (zoomed.value) 27.sp else 18.sp
            )
        }
        // The tap handler restarts when busy or turn changes. A tap is divided by this box's
        // scaled pixel size to give fractions of the whole scene, the same space as points.
        Box(Modifier.fillMaxSize().pointerInput(vm.busy, game.optInt("turn")) {
            detectTapGestures { p ->
                if (!vm.busy) vm.move(obj(
                    "x" to (p.x / size.width).toDouble(),
                    "y" to (p.y / size.height).toDouble()
                ))
            }
        })
        }
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Next area steps through 0, 1, 2, 3 and back to 0.
        Link(if (zoomed.value) "Zoom out" else "Zoom in") { zoomed.value = !zoomed.value }
        if (zoomed.value) Link("Next area") {
            zoomQuadrant.intValue = (zoomQuadrant.intValue + 1) % 4
        }
        // The Hint link appears only while hint is below zero. optInt returns 0 for a missing key,
        // so a missing hint hides the link.
        if (game.optInt("hint") < 0) Link("Hint") { vm.move(obj("hint" to true)) }
    }
}
