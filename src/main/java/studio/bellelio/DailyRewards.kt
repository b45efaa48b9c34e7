/*
 * Renders the daily-reward features: a compact entry card that opens the full page, the full page
 * with the claim button and a seven-day calendar, and a panel for the daily match-three games.
 * Every view reads the same studio.state "dailyRewards" object and re-reads it on each
 * recomposition, so a claim only changes the screen once studio.adopt installs the server's reply.
 * The full page keys its seal reveal on the reward date and plays a small deposit flight when a
 * claim it started comes back confirmed. Motion is skipped when the "reduced" flag in the
 * "paper_keepsakes" preferences is set.
 */
package studio.bellelio

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject

private val sealInk = onAccent
private val sealFace = Color(0xFFFFB8C6)
private val rewardSubtitle = Color(0xFFE9D9E0)

@Composable
private fun VisitSeal(modifier: Modifier, progress: Float = 1f) {
    Canvas(
        modifier.graphicsLayer {
            scaleX = 0.72f + progress * 0.28f
            scaleY = scaleX
            rotationZ = -12f * progress
            alpha = progress.coerceIn(0f, 1f)
        },
    ) {
        // The rim's full radius is 47% of the smaller side, leaving a thin margin so the rotated
        // badge is not clipped by the canvas.
        val outer = size.minDimension * 0.47f
        // Scalloped rim: every fourth pair of points is pulled slightly inwards.
        val badge = Path()
        repeat(96) { index ->
            val angle = 2.0 * PI * index / 96.0
            // Indices 1 and 2 of each group of four sit at 95.5% of the radius, so the 96 points
            // form 24 notches around the rim.
            val radius = outer * if (index % 4 in 1..2) 0.955f else 1f
            val x = center.x + cos(angle).toFloat() * radius
            val y = center.y + sin(angle).toFloat() * radius
            if (index == 0) badge.moveTo(x, y) else badge.lineTo(x, y)
        }
        badge.close()
        drawPath(badge, sealFace)
        val sunset = Color(0xFF913D53)
        drawCircle(sunset, outer * 0.83f, style = Stroke(outer * 0.024f))
        // Four-pointed star alternating long and short radii.
        val sunburst = Path()
        repeat(8) { index ->
            val angle = PI * index / 4.0 - PI / 2.0
            val radius = outer * if (index % 2 == 0) 0.56f else 0.15f
            val x = center.x + cos(angle).toFloat() * radius
            val y = center.y + sin(angle).toFloat() * radius
            if (index == 0) sunburst.moveTo(x, y) else sunburst.lineTo(x, y)
        }
        sunburst.close()
        drawPath(sunburst, sunset)
        // side -1 places a dot up and to the left of centre, and side 1 places one down and to the
        // right, because y grows downward.
        listOf(-1, 1).forEach { side ->
            drawCircle(
                sunset,
                outer * 0.045f,
                center + Offset(outer * 0.46f * side, outer * 0.32f * side),
            )
        }
    }
}

/** Claims the day's reward and adopts the state that comes back. */
fun claimDailyReward(studio: Studio, root: JSONObject): suspend () -> Unit = {
    studio.adopt(studio.api.call("/v1/daily-rewards/claim", "POST", obj("date" to root.getString("date"))) as JSONObject)
}

@Composable
fun DailyEntry(studio: Studio) {
    // Shows nothing until the state contains a dailyRewards object.
    val reward = studio.state.optJSONObject("dailyRewards") ?: return
    // A missing "claimed" key counts as claimed, so a partial payload shows the quiet variant with
    // no pulse.
    val claimed = reward.optBoolean("claimed", true)
    val reduced = LocalContext.current.getSharedPreferences(
        "paper_keepsakes",
        Context.MODE_PRIVATE,
    ).getBoolean("reduced", false)
    // The infinite transition is only created while the reward is unclaimed and motion is allowed.
    // Otherwise pulse is null and every use below falls back to 0. Each 1300 ms leg reverses, so
    // one full pulse takes 2.6 s.
    val pulse = if (!claimed && !reduced) {
        rememberInfiniteTransition(label = "Unclaimed daily reward").animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(1300, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "Reward seal",
        )
    } else null
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(15.dp)).background(rewardGradient)
            .clickable { studio.openDaily() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            if (!claimed) {
                // A halo ring drawn behind the seal. As the pulse runs from 0 to 1 its alpha fades
                // from 0.55 to 0.13, and its radius grows from 42% to 48.5% of the box.
                Canvas(Modifier.fillMaxSize()) {
                    val value = pulse?.value ?: 0f
                    drawCircle(
                        sealFace.copy(alpha = 0.55f - value * 0.42f),
                        size.minDimension * (0.42f + value * 0.065f),
                        style = Stroke(1.3.dp.toPx()),
                    )
                }
            }
            // progress keeps its default of 1, so the seal is fully shown, and only the pulse
            // scales it by up to 6%.
            VisitSeal(Modifier.size(39.dp).graphicsLayer {
                scaleX = 1f + (pulse?.value ?: 0f) * 0.06f
                scaleY = scaleX
            })
        }
        Column(Modifier.weight(1f)) {
            Text("Daily rewards", color = Color.White, fontSize = 21.sp, fontFamily = FontFamily.SansSerif)
            Text(
                if (!claimed) "Day ${reward.getInt("day")} of 7  ·  ${reward.getInt("amount")} " +
                    "credits ready"
                else "Day ${reward.getInt("day")} of 7  ·  Claimed",
                color = rewardSubtitle,
                fontSize = 13.sp,
            )
        }
        if (!claimed) Text(
            "Claim ›",
            Modifier.clip(RoundedCornerShape(20.dp)).background(sealFace).padding(
                horizontal = 12.dp,
                vertical = 7.dp,
            ),
            sealInk,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        else Text("›", color = sealFace, fontSize = 27.sp)
    }
}

@Composable
fun DailyRewards(studio: Studio, popup: Boolean = false) {
    // Like the entry card, this renders nothing without a dailyRewards object. The day, schedule
    // and bonusDays fields are required, and getInt or getJSONArray throw if they are absent.
    val root = studio.state.optJSONObject("dailyRewards") ?: return
    val day = root.getInt("day")
    val schedule = numbers(root.getJSONArray("schedule"))
    val bonusDays = numbers(root.getJSONArray("bonusDays"))
    val reducedMotion = LocalContext.current.getSharedPreferences(
        "paper_keepsakes",
        Context.MODE_PRIVATE,
    ).getBoolean("reduced", false)
    // Keyed on the date, so a new day creates a fresh Animatable. It starts at 0, or at 1 when
    // reduced motion is on. The LaunchedEffect keyed on seal then replays the reveal.
    val seal = remember(root.getString("date")) {
        Animatable(if (reducedMotion) 1f else 0f)
    }
    val claimed = root.optBoolean("claimed", true)
    // A value of 1 means the deposit seal is hidden. It is only drawn while the value is below 1.
    val depositTrail = remember { Animatable(1f) }
    var depositQueued by remember { mutableStateOf(false) }
    // Once a claim started here is confirmed, fly a small seal out of the card.
    LaunchedEffect(claimed) {
        // depositQueued is only set by this screen's button. A state that arrives already claimed,
        // such as on opening the page later, therefore plays no flight. The flag is cleared even
        // when reduced motion skips the animation.
        if (claimed && depositQueued && !reducedMotion) {
            depositTrail.snapTo(0f)
            depositTrail.animateTo(1f, tween(620))
        }
        if (claimed) depositQueued = false
    }
    LaunchedEffect(seal) {
        if (!reducedMotion) seal.animateTo(1f, tween(550, easing = FastOutSlowInEasing))
    }
    ScrollPage {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically,
        ) {
            Title("Daily rewards", if (popup) 25 else 32)
            if (popup) Link("Close") { studio.rewardPopup = false }
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            Row(
                Modifier.fillMaxWidth().clip(rounded).background(rewardGradient).padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "DAY ${day} OF 7",
                        color = sealFace,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.4.sp,
                    )
                    Text(
                        "+${root.getInt("amount")} credits",
                        color = Color.White,
                        fontSize = 34.sp,
                        fontFamily = FontFamily.SansSerif,
                    )
                    Text(
                        if (claimed) "✓ Claimed" else "Ready to collect",
                        color = rewardSubtitle,
                        fontSize = 13.sp,
                    )
                }
                VisitSeal(Modifier.size(65.dp), seal.value)
            }
            // The flight runs along a line from the top-right corner of the card. At 0 it is
            // offset x -32dp and y 36dp. At 1 it reaches x 0 and y -46dp, above the card, while
            // alpha falls from 1 to 0.25.
            if (depositTrail.value < 1f) VisitSeal(
                Modifier.align(Alignment.TopEnd).offset(
                    x = (-32f).dp * (1f - depositTrail.value),
                    y = (36f - 82f * depositTrail.value).dp,
                ).size(30.dp).graphicsLayer { alpha = 1f - depositTrail.value * 0.75f },
            )
        }
        if (!claimed) Button(
            {
                // The flag is set before the job starts so it is already true when the adopted
                // state flips claimed. The button is disabled while studio.busy, which blocks a
                // second claim while one is in flight.
                depositQueued = true
                studio.job(claimDailyReward(studio, root))
            },
            Modifier.fillMaxWidth(),
            !studio.busy,
        ) { Text("Claim ${root.getInt("amount")} credits") }
        Title("Your week", 23)
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // Lays the seven days out as rows of 3, 3 and 1.
            listOf(1..3, 4..6, 7..7).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    Arrangement.spacedBy(7.dp),
                    Alignment.Top,
                ) {
                    row.forEach { dayNumber ->
                        val today = dayNumber == day
                        val textColor = if (today) onAccent else ink
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                .background(
                                    when {
                                        // The order of checks matters. Today wins over a bonus
                                        // day, and a past bonus day uses the past colour.
                                        today -> rose
                                        dayNumber < day -> Color(0xFF25282E)
                                        dayNumber in bonusDays -> Color(0xFF352A40)
                                        else -> plum
                                    },
                                )
                                .border(1.dp, if (today) rose else line, RoundedCornerShape(12.dp))
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                        ) {
                            Text(
                                when {
                                    today -> "Day $dayNumber · Today"
                                    dayNumber < day -> "Day $dayNumber  ✓"
                                    else -> "Day $dayNumber"
                                },
                                color = textColor,
                                fontSize = 12.sp,
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Today shows the server's amount for today. Other days index the
                                // schedule by day minus one, so the schedule needs at least seven
                                // entries.
                                Text(
                                    "🪙 ${if (today) root.getInt("amount") else schedule[dayNumber - 1]}",
                                    color = textColor,
                                    fontSize = 23.sp,
                                    fontFamily = FontFamily.SansSerif,
                                )
                                if (dayNumber == 7) Text(
                                    "🎟 Extra play",
                                    color = textColor,
                                    fontSize = 12.sp,
                                )
                            }
                            // Day 7 already shows its extra play beside the amount. In other rows
                            // that contain a bonus day, the days without one get an empty line so
                            // the cards keep matching content lines.
                            if (dayNumber != 7 && row.any { it in bonusDays }) Text(
                                if (dayNumber in bonusDays) "🎟 Extra play" else "",
                                color = textColor,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }
        if (!popup) DailyChallenge(studio)
        Text(
            "A new day starts at 00:00 UTC. After day 7 or a missed visit, your next visit starts a new week.",
            color = dim,
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun DailyChallenge(studio: Studio) {
    // getJSONObject throws if the key is missing. The only caller here, DailyRewards, has already
    // returned when it is absent.
    val root = studio.state.getJSONObject("dailyRewards")
    val rounds = objects(root.getJSONArray("rounds"))
    // Only the last round can be in progress. Earlier rounds are treated as finished.
    val active = rounds.lastOrNull()?.takeIf { it.getString("status") == "playing" }
    val attempts = root.getInt("attempts")
    // play is the number of the game the button would start. With an active round it resumes that
    // round. Otherwise it is the next one. Example: with attempts 2 and rounds [won], play is 2,
    // so "Play bonus game" shows. With rounds [won, lost], play is 3, so the day reads complete.
    val play = rounds.size + if (active == null) 1 else 0
    // The reward date is passed to startDaily as the seed, along with the play number.
    val seed = root.getString("date")
    Panel {
        Title("Daily match three", 23)
        Text("Win ${root.getInt("win")} credits per round.", color = ink)
        if (attempts == 2) Text(
            "Your day ${root.getInt("day")} bonus includes a second free play.",
            color = rose,
            fontSize = 14.sp,
        )
        if (play <= attempts) {
            val label = when {
                active != null -> "Resume daily game"
                play == 2 -> "Play bonus game"
                else -> "Play daily game"
            }
            Btn(label, !studio.busy) { studio.startDaily(seed, play) }
        } else Text("Today's games complete", color = sealInk, fontWeight = FontWeight.Bold)
        // Rounds are listed in order and numbered from 1. Any status other than won or lost shows
        // as in progress.
        if (rounds.isNotEmpty()) Text(
            rounds.mapIndexed { index, item ->
                "Round ${index + 1} · " + when (item.getString("status")) {
                    "won" -> "+${root.getInt("win")} credits"
                    "lost" -> "Out of moves"
                    else -> "In progress"
                }
            }.joinToString("     "),
            color = dim,
            fontSize = 13.sp,
        )
    }
}
