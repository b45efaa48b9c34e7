/*
 * Draws one turn of an 8 by 8 swap-and-match game whose state arrives as a JSON object, and
 * replays how the last swap resolved. Tapping two orthogonal neighbours records a Swap and passes
 * both indices to vm.move; when a game object with the next turn arrives, the LaunchedEffect plays
 * a swap or reject, then a collapse and a fall for each pair of consecutive boards in "frames".
 * The effect and the board Canvas share the scene state and the progress Animatable, and input
 * stays locked until the replay ends. Once status leaves "playing" and the replay has finished,
 * PaperResult takes over.
 */
package studio.bellelio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Cap on the displayed keepsake count; the "collected" value can be higher, so every display and
 * gain is clipped to this.
 */
private const val GOAL = 18

/**
 * Card colour inside the envelope drawn by drawEnvelope.
 */
private val cardPaper = Color(0xFFF1E6D1)

/**
 * Centre of cell i in board units, with column i % 8 and row i / 8; for example, i = 10 gives
 * (2.5, 1.5). The Canvas multiplies this by the cell size.
 */
private fun cell(i: Int) = Offset((i % 8) + 0.5f, (i / 8) + 0.5f)
/**
 * Poses for a board at rest, where every piece starts and ends on its own cell.
 */
private fun still(board: List<Int>) = board.mapIndexed { i, k -> Pose(cell(i), cell(i), k) }

// Finds every run of three equal symbols, then merges touching equal cells into groups.
private fun groups(board: List<Int>): List<Set<Int>> {
    // Every index that belongs to at least one straight triple; overlapping triples of a longer
    // run land here as one set.
    val pending = mutableSetOf<Int>()
    // Step 1 checks a horizontal triple starting at i, and step 8 checks a vertical one.
    for (i in board.indices) for (step in listOf(1, 8)) {
        // Columns 6 and 7 would wrap into the next row, for example 6, 7, 8.
        if (step == 1 && i % 8 > 5) continue
        val a = i + step; val b = a + step
        // The b < 64 check drops vertical triples that run past the bottom row.
        if (b < 64 && board[i] == board[a] && board[i] == board[b]) pending += listOf(i, a, b)
    }
    val result = mutableListOf<Set<Int>>()
    // Flood-fills only over pending cells, so a cell joins a group only if it is itself part of a
    // triple; a board with no triples returns an empty list.
    while (pending.isNotEmpty()) {
        val start = pending.first(); val group = mutableSetOf(start)
        val queue = ArrayDeque(listOf(start)); pending -= start
        while (queue.isNotEmpty()) {
            val cur = queue.removeFirst()
            for (n in listOf(cur - 8, cur + 8, cur - 1, cur + 1)) {
                // The distance check drops neighbours that wrap across a row edge: for cur = 7, n
                // = 8 the distance is 7 + 1 = 8. The symbol check keeps runs of different symbols
                // that touch in separate groups.
                if (n in pending && abs(cur % 8 - n % 8) + abs(cur / 8 - n / 8) == 1 && board[n] == board[cur]) {
                    pending -= n; group += n; queue += n
                }
            }
        }
        // An L or T of one symbol ends up as a single group.
        result += group
    }
    return result
}

// Surviving pieces slide down into place; new pieces drop in from above the board.
private fun fall(next: List<Int>, removed: Set<Int>): Scene {
    val poses = mutableListOf<Pose>()
    // Each column is compacted on its own.
    for (col in 0..7) {
        val indices = (0..7).map { it * 8 + col }
        // Survivors keep their top-to-bottom order.
        val stayed = indices.filterNot { it in removed }
        // Number of cells cleared in this column, which is also the number of new pieces.
        val fresh = 8 - stayed.size
        for (row in 0..7) {
            val target = row * 8 + col
            // The top fresh rows get new pieces that start above the board. With fresh = 2, row 0
            // starts at y = -1.5 and row 1 at y = -0.5, so both fall two rows. Lower rows take
            // survivors in order, so the lowest survivor lands on the bottom row.
            val start = if (row < fresh) Offset(col + 0.5f, row - fresh + 0.5f) else cell(stayed[row - fresh])
            // The symbol comes from the next board, so every piece shows its final symbol
            // throughout the fall.
            poses += Pose(start, cell(target), next[target])
        }
    }
    return Scene(Motion.Fall, poses)
}

@Composable
fun PaperRound(vm: Studio, game: JSONObject) {
    val context = LocalContext.current
    // Holds the two toggles at the bottom of the screen.
    val prefs = remember { context.getSharedPreferences("paper_keepsakes", Context.MODE_PRIVATE) }
    var reduced by remember { mutableStateOf(prefs.getBoolean("reduced", false)) }
    var sound by remember { mutableStateOf(prefs.getBoolean("sound", true)) }
    // Allows at most two streams at once.
    val pool = remember { SoundPool.Builder().setMaxStreams(2).setAudioAttributes(
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build() }
    // Index 0 is the tap sound and index 1 the rustle, matching the play(0) and play(1) calls.
    val samples = remember(pool) { listOf(pool.load(context, R.raw.paper_tap, 1), pool.load(context, R.raw.paper_rustle, 1)) }
    // Releases the pool when this composable leaves the composition.
    DisposableEffect(pool) { onDispose { pool.release() } }

    fun play(index: Int) { if (sound) pool.play(samples[index], 0.36f, 0.36f, 0, 0, 1f) }

    // Daily games use an empty hero; otherwise the game's hero is used, falling back to vm.chosen.
    val hero = if (game.has("dailyDate")) "" else game.optString("hero", vm.chosen)
    val art = remember(hero) { PaperArt(hero) }
    val theme = art.theme
    // Decoded once for each game object.
    val board = remember(game) { numbers(game.getJSONArray("board")) }
    val turn = game.getInt("turn")
    val total = game.getInt("collected")
    val target = game.getInt("target")
    // -1 means no cell is selected.
    var selectedCell by remember { mutableIntStateOf(-1) }
    // Snapshot of the swap made from this screen. It is kept until the next turn's replay uses it.
    var request by remember { mutableStateOf<Swap?>(null) }
    val scene = remember { mutableStateOf<Scene?>(null) }
    // Counter shown in the tab. It can run behind total while flights animate.
    var shown by remember { mutableIntStateOf(total) }
    var notice by remember { mutableStateOf("") }
    // Last turn whose replay has finished. While it differs from turn, input is locked and the
    // result screen waits.
    var completedTurn by remember { mutableIntStateOf(turn) }
    // Progress from 0 to 1 of the current scene, read by the Canvas on every frame.
    val progress = remember { Animatable(0f) }

    // A new turn, or a change to reduced motion, restarts this effect.
    LaunchedEffect(turn, reduced) {
        val swap = request
        // The replay runs only for the turn produced by our own swap. Any other turn change just
        // resets the state.
        if (swap != null && turn == swap.turn + 1) {
            val frames = game.optJSONArray("frames")
            // The !! runs only when frames is non-null, because the list size is 0 otherwise.
            val marks = List(frames?.length() ?: 0) { numbers(frames!!.getJSONArray(it)) }
            notice = if (marks.isEmpty()) "No match. Try another pair." else ""
            if (!reduced) {
                // Starts the counter from the count before the swap, so flights can raise it.
                shown = swap.collected
                val after = swap.before.mapIndexed { i, k ->
                    val to = when (i) { swap.a -> cell(swap.b); swap.b -> cell(swap.a); else -> cell(i) }; Pose(cell(i), to, k) }
                // A rejected swap eases by 1 - |2t - 1|, scaled by 0.63. The pieces go 63% of the
                // way toward each other at t = 0.5 and come back.
                animate(progress, scene, Scene(if (marks.isEmpty()) Motion.Reject else Motion.Swap, after), if (marks.isEmpty()) 230 else 150)
                // A list of k boards gives k - 1 collapse and fall steps, so a single frame only
                // plays the swap.
                for ((before, next) in marks.zipWithNext()) {
                    val matched = groups(before)
                    val clearing = matched.flatten().toSet()
                    // Every matched cell moves toward the center of its group.
                    val targets: Map<Int, Offset> = matched.flatMap { group ->
                        val points = group.map { cell(it) }; val center = points.reduce { acc, p -> acc + p } / group.size.toFloat()
                        group.map { it to center }
                    }.toMap()
                    // Matched cells are flagged to shrink and vanish as they reach their centre.
                    val poses = before.mapIndexed { i, k -> Pose(cell(i), targets[i] ?: cell(i), k, i in clearing) }
                    // Groups of the target symbol fly up to the counter above the board.
                    val flights = matched.filter { before[it.first()] == target }.map { group ->
                        Pose(targets.getValue(group.first()), Offset(0.5f, -0.82f), target)
                    }
                    play(1)
                    val start = shown.coerceAtMost(GOAL)
                    // The gain is capped so that start + gained never passes GOAL; start 16 with 5
                    // cleared gives 2.
                    val gained = clearing.count { before[it] == target }.coerceAtMost(GOAL - start)
                    // Flights get a longer scene, and the counter ticks up with the progress.
                    animate(progress, scene, Scene(Motion.Stack, poses, flights, targets.values.distinct()), if (flights.isEmpty()) 250 else 450) {
                        shown = start + (gained * it).toInt()
                    }
                    // Sets the exact final value, since the truncation in the update can stop
                    // short.
                    shown = start + gained
                    animate(progress, scene, fall(next, clearing), 270)
                }
            }
            // If the last frame differs from the game's board, the board was replaced after the
            // cascade.
            if (marks.isNotEmpty() && marks.last() != board) notice = "Fresh layout. Keep collecting."
            // Returns to the game's own count once the replay is over.
            request = null; scene.value = null; shown = total
            completedTurn = turn
        } else { scene.value = null; shown = total; completedTurn = turn }
    }

    // Waits for the replay to finish so the last cascade is still seen; the return skips the
    // board.
    if (game.getString("status") != "playing" && completedTurn == turn) { PaperResult(vm, game, hero, theme, reduced); return }
    val locked = vm.busy || completedTurn != turn || scene.value != null
    // Poses used whenever no scene is playing.
    val resting = remember(board) { still(board) }

    BoxWithConstraints(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).matchSurface(theme).padding(8.dp)
    ) {
        // One cell's width. The ticket tab above the board is 1.64 cells tall.
        val square = maxWidth / 8
        val tabHeight = square * 1.64f
        Box(Modifier.fillMaxWidth().height(square * 8 + tabHeight), contentAlignment = Alignment.TopStart) {
            Canvas(Modifier.fillMaxWidth().height(tabHeight).padding(bottom = 5.dp)) {
                val width = size.width
                val height = size.height
                val notch = 6.dp.toPx()
                // Ticket outline with clipped corners, inset from the edges by [inset].
                fun ticket(inset: Float) = Path().apply {
                    moveTo(inset + notch, inset)
                    lineTo(width - inset - notch, inset)
                    lineTo(width - inset, inset + notch)
                    lineTo(width - inset, height - inset - notch)
                    lineTo(width - inset - notch, height - inset)
                    lineTo(inset + notch, height - inset)
                    lineTo(inset, height - inset - notch)
                    lineTo(inset, inset + notch)
                    close()
                }
                drawPath(ticket(0f), theme.header)
                drawPath(ticket(3.dp.toPx()), theme.accent, style = Stroke(0.65.dp.toPx()))
                // Divider for the ticket stub at 73% of the width.
                val stub = width * 0.73f
                drawLine(theme.accent, Offset(stub, 0.18f * height), Offset(stub, height * 0.82f), 0.7.dp.toPx())
            }
            // The start padding leaves room for the target icon that the board Canvas draws over
            // the tab.
            Row(
                Modifier.fillMaxWidth().height(tabHeight).padding(start = square * 1.08f, end = 14.dp, bottom = 5.dp),
                Arrangement.SpaceBetween, Alignment.CenterVertically,
            ) {
                Column {
                    Text(art.name(target), color = theme.text, fontSize = 13.sp)
                    Text("${shown.coerceAtMost(GOAL)}/$GOAL", color = theme.text,
                        fontSize = 23.sp, fontFamily = FontFamily.Serif)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("MOVES LEFT", color = theme.text, fontSize = 10.sp, letterSpacing = 0.7.sp)
                    Text(game.getInt("left").toString(), color = theme.text,
                        fontSize = 23.sp, fontFamily = FontFamily.Serif)
                }
            }
            // Covers the tab as well as the board, so top equals the tab height and the icon and
            // flights can reach the counter.
            Canvas(Modifier.fillMaxSize()) {
                val unit = size.width / 8f
                val top = size.height - unit * 8f
                val canvas = drawContext.canvas.nativeCanvas
                art.draw(canvas, target, unit * 0.5f, top - 0.82f * unit, unit * 0.76f)
                for (i in 0 until 64) {
                    val corner = cell(i) - Offset(0.5f, 0.5f)
                    // Checkerboard of two tile colours.
                    val fill = if ((i / 8 + i % 8) % 2 == 0) theme.tile else theme.alternate
                    drawRoundRect(fill, Offset(corner.x * unit + 1f, top + corner.y * unit + 1f), Size(unit - 2f, unit - 2f),
                        CornerRadius(theme.radius * unit, theme.radius * unit))
                    if (selectedCell == i) {
                        val ring = if (theme != MatchTheme.Casebook && theme != MatchTheme.Atlas) theme.accent else theme.frame
                        drawRoundRect(ring, Offset(corner.x * unit + 3f, top + corner.y * unit + 3f), Size(unit - 6f, unit - 6f),
                            CornerRadius(theme.radius * unit, theme.radius * unit), style = Stroke(2.5.dp.toPx()))
                    }
                }
                // Paper-like themes get a fibre overlay across the board.
                if (theme == MatchTheme.Paper || theme == MatchTheme.Atlas || theme == MatchTheme.Casebook) {
                    canvas.drawRect(0f, top, size.width, size.height, fiberPaint)
                }
                val current = scene.value
                val t = progress.value
                canvas.save()
                // Clips to the board so that falling pieces stay hidden until they enter from
                // above.
                canvas.clipRect(0f, top, size.width, size.height)
                for (pose in current?.pieces ?: resting) {
                    val eased = when (current?.motion) {
                        Motion.Reject -> (1f - abs(2f * t - 1f)) * 0.63f
                        // When flights are present, the collapse finishes at t of about 0.56,
                        // leaving the rest of the time for flights that start at 0.55.
                        Motion.Stack -> if (current!!.flights.isEmpty()) t else minOf(1f, 1.8f * t)
                        else -> t
                    }
                    val at = pose.from + (pose.to - pose.from) * eased
                    // Drops cleared pieces once they have fully collapsed.
                    if (pose.shrinking && eased >= 0.99f) continue
                    // Falling pieces sway sideways while they move.
                    val sway = if (current?.motion == Motion.Fall && pose.from != pose.to) sin(t * PI).toFloat() else 0f
                    // A shrinking piece ends at 58% of its normal size.
                    art.draw(canvas, pose.kind, (at.x + 0.055f * sway) * unit, top + at.y * unit,
                        0.92f * unit * (if (pose.shrinking) 1f - eased * 0.42f else 1f), sway * 8f)
                }
                canvas.restore()
                // Flash effects at group centres are skipped for the Paper theme.
                if (current != null && current.motion == Motion.Stack && theme != MatchTheme.Paper) {
                    for (flash in current.flashes) {
                        matchFlash(theme, Offset(flash.x * unit, flash.y * unit + top), unit, t)
                    }
                }
                if (current != null && t > 0.55f) {
                    for (flight in current.flights) {
                        // Maps t from 0.55 to 1 onto travel from 0 to 1; t = 0.775 gives 0.5.
                        val travel = ((t - 0.55f) / 0.45f).coerceIn(0f, 1f)
                        val at = flight.from + (flight.to - flight.from) * travel
                        // The path arcs up to 0.6 cells at the midpoint while the piece shrinks
                        // from 0.58 to 0.43 of a cell.
                        art.draw(canvas, flight.kind, at.x * unit, (at.y - sin(travel * PI).toFloat() * 0.6f) * unit + top,
                            unit * (0.58f - 0.15f * travel), travel * 12f)
                    }
                }
            }
            // An invisible grid of tap targets lies over the drawn board, shifted down by the tab.
            Column(Modifier.offset(y = tabHeight).fillMaxWidth().height(square * 8)) {
                for (row in 0..7) Row(Modifier.weight(1f)) { for (col in 0..7) {
                    val index = row * 8 + col
                    Box(
                        Modifier.weight(1f).fillMaxHeight().semantics {
                            contentDescription = "${art.name(board[index])}, row ${row + 1}, column ${col + 1}"
                            selected = selectedCell == index
                        }.clickable(enabled = !locked) {
                            play(0)
                            // A Manhattan distance of 1 means the two cells are orthogonal
                            // neighbours.
                            if (selectedCell >= 0 && abs(selectedCell / 8 - row) + abs(selectedCell % 8 - col) == 1) {
                                // Snapshots the board, total and turn so the replay can rebuild
                                // the swap once the next turn arrives.
                                request = Swap(selectedCell, index, board, total, turn)
                                // The first cell is captured before the selection is cleared.
                                val first = selectedCell
                                selectedCell = -1
                                notice = ""; vm.move(obj("a" to first, "b" to index))
                            } else selectedCell = if (selectedCell == index) -1 else index
                        }
                    )
                } }
            }
        }
    }
    Text(notice.ifEmpty { "Tap two neighbors to line up three matching symbols." }, color = dim)
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text("Reduce motion", color = ink)
        // Saves the choice right away, so the next remember reads it from prefs.
        Switch(reduced, onCheckedChange = { reduced = it; prefs.edit().putBoolean("reduced", it).apply() })
    }
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text("Game sounds", color = ink)
        Switch(sound, onCheckedChange = { sound = it; prefs.edit().putBoolean("sound", it).apply() })
    }
}

// Restarts [phase] at 0, shows [scene] and runs it to 1 over [duration] ms.
private suspend fun animate(
    phase: Animatable<Float, AnimationVector1D>, state: MutableState<Scene?>,
    scene: Scene, duration: Int, update: (Float) -> Unit = {},
) {
    // Resets progress before showing the scene, so the first frame never draws the new scene at
    // the old progress.
    phase.snapTo(0f); state.value = scene
    // The update callback receives the progress value on every frame.
    phase.animateTo(1f, tween(duration, easing = if (scene.motion == Motion.Fall) FastOutSlowInEasing else LinearEasing)) { update(value) }
}

/**
 * Unknown hero keys, including the empty daily hero, fall through to the generic note.
 */
private fun note(hero: String) = when (hero) {
    "faye" -> "An ace up my sleeve, and you still won. Keep this one."
    "spike" -> "Side B is better. I saved it for you."
    "luz" -> "I drew our shortcut in the margin. The tide won't wait for us tomorrow."
    "holmes" -> "That last detail escaped me. I'm glad you were there."
    "motoko" -> "I usually keep my field notes classified. You can keep this page."
    "neo" -> "I kept a second copy. Some moments are worth saving."
    "misato" -> "Two tickets for the late show. I already circled the seats."
    "indy" -> "Fold along the old crease. That's where our next trip starts."
    "leia" -> "I marked the quietest starport on the chart. Meet me there."
    "celeste" -> "I wrote your encore on the back of tonight's set list. Keep it."
    "ines" -> "A square of opening-night velvet, stitched inside your pocket for luck."
    "freya" -> "First mug of cocoa at the hut is yours. You earned it."
    "sora" -> "I saved the last slot before sunrise for your request."
    "june" -> "I tucked a ribbon into your book so you can find this page again."
    "mina" -> "I made a second print of the detail you spotted. This copy is yours."
    "amara" -> "The violets finally dried. Pick one for the corner of your sketchbook."
    "nadia" -> "Here's the chart from tonight. The little pencil star marks your seat."
    "iris" -> "You can keep my lucky watch key. I think it works better in your hands."
    else -> "I saved a little something from our game. It's yours."
}

@Composable
private fun PaperResult(vm: Studio, game: JSONObject, hero: String, theme: MatchTheme, reduced: Boolean) {
    val won = game.getString("status") == "won"
    // Daily games show a short panel and skip the envelope entirely.
    if (game.has("dailyDate")) {
        Panel {
            Title(if (won) "Victory!" else "Out of moves", 30)
            if (won) Text("+${game.getJSONObject("reward").getInt("coins")} credits", color = rose, fontSize = 24.sp)
            Btn("Daily rewards", !vm.busy) { vm.openDaily() }
        }
        return
    }

    // Losses and reduced motion open the result at once. rememberSaveable keeps the opened state
    // across recreation.
    var opened by rememberSaveable { mutableStateOf(reduced || !won) }
    val open = remember { Animatable(if (opened) 1f else 0f) }
    // Skipping sets opened, which restarts this effect and snaps the envelope fully open.
    LaunchedEffect(opened) {
        if (opened) open.snapTo(1f)
        else { delay(160); open.animateTo(1f, tween(700)); opened = true }
    }

    // The envelope is drawn only for a win.
    if (won) Box(Modifier.fillMaxWidth().height(168.dp).clip(RoundedCornerShape(14.dp))
        .matchSurface(theme), Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) { drawEnvelope(open.value, theme) }
    }
    if (!opened) {
        Link("Skip animation") { opened = true }
        return
    }

    Panel {
        if (won) {
            Title("A note from ${vm.hero.optString("name")}", 24)
            Text(note(hero), color = ink, fontSize = 19.sp, fontFamily = FontFamily.Serif)
            Text(companionRewardText(game), color = rose, fontWeight = FontWeight.Medium)
        } else {
            Title("Out of moves", 24)
            // Capped the same way as the counter during play.
            Text("${game.getInt("collected").coerceAtMost(GOAL)} of $GOAL keepsakes collected.", color = dim)
        }
        Btn("Play again", !vm.busy) { vm.start("match") }
        Link("Back to companion") { vm.screen = "profile" }
    }
}

// Envelope whose flap lifts and lets the card rise as [open] goes from 0 to 1.
private fun DrawScope.drawEnvelope(open: Float, theme: MatchTheme) {
    // The unit fits 2.5 units across and 1.45 units down; base sits at 87% of the height.
    val unit = minOf(size.width / 2.5f, size.height / 1.45f); val cx = center.x; val base = size.height * 0.87f
    // Points are in units relative to (cx, base), with negative y going up.
    fun poly(color: Color, points: List<Pair<Float, Float>>) = drawPath(Path().apply {
        points.forEachIndexed { i, (x, y) ->
            if (i == 0) moveTo(x * unit + cx, y * unit + base) else lineTo(x * unit + cx, y * unit + base)
        }; close()
    }, color)
    // The back flap's tip rises from -0.30 to -1.03 as open goes from 0 to 1.
    poly(Color(0xFFAD6959), listOf(-0.78f to -0.61f, 0f to (-0.30f - open * 0.73f), 0.78f to -0.61f, 0.78f to 0f, -0.78f to 0f))
    val lift = open * 0.5f
    // Drawn after the back flap so the card sits inside the envelope; it rises half a unit when
    // fully open.
    drawRect(cardPaper, Offset(cx - 0.64f * unit, base - (lift + 0.52f) * unit), Size(1.28f * unit, 0.54f * unit))
    // Three text lines move with the card; the last one is shorter.
    repeat(3) {
        val y = base - (lift + 0.42f - it * 0.065f) * unit
        drawLine(Color(0xFFAB927D), Offset(cx - 0.47f * unit, y),
            Offset(cx + (if (it == 2) 0.06f else 0.37f) * unit, y), 1.dp.toPx())
    }
    // The front pocket is drawn over the card's lower edge, hiding it until it lifts.
    poly(Color(0xFFD98C77), listOf(-0.78f to -0.61f, 0f to -0.23f, 0.78f to -0.61f, 0.78f to 0f, -0.78f to 0f))
    poly(Color(0xFFE9A28A), listOf(-0.78f to 0f, 0f to -0.40f, 0.78f to 0f))
    // The seal uses rose for the Paper theme and the theme accent otherwise.
    drawCircle(if (theme == MatchTheme.Paper) rose else theme.accent, 0.082f * unit, Offset(cx, base - unit * 0.27f))
}
