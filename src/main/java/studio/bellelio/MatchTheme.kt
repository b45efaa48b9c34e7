/*
 * Defines five visual themes for a match screen, each a palette plus a radius factor, and picks
 * one per hero name. matchSurface paints a theme's frame color with a faint accent line pattern
 * behind content, while Paper uses linenDesk instead. MatchBanner layers the hero's scene art
 * under a fading gradient, with the name from vm.hero and the theme title on top. matchFlash draws
 * a brief accent burst whose shape depends on the theme and which fades in and out as progress
 * runs from 0 to 1.
 */
package studio.bellelio

import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

enum class MatchTheme(val title: String, val frame: Color, val tile: Color, val alternate: Color, val header: Color, val text: Color, val accent: Color, val radius: Float) {
    Velvet("Velvet Lounge", Color(0xFF371429), Color(0xFF522436), Color(0xFF411B30), Color(0xFF351526), Color(0xFFFFE9C8), Color(0xFFE8B970), 0.17f),
    Signal("Night Signal", Color(0xFF061B27), Color(0xFF112D3B), Color(0xFF142535), Color(0xFF0C202D), Color(0xFFE4FAFF), Color(0xFF6EE4F0), 0.035f),
    Paper("Paper Keepsakes", linen, Color(0xFFF1E6D1), Color(0xFFEADDC4), Color(0xFFF1E6D1), Color(0xFF332830), Color(0xFF876842), 0.095f),
    Atlas("Expedition Atlas", Color(0xFF30493D), Color(0xFFE6CF9A), Color(0xFFD4BC87), Color(0xFF273F34), Color(0xFFFFF1CE), Color(0xFFCBA857), 0.055f),
    Casebook("Baker Street Casebook", Color(0xFF3E3029), Color(0xFFC8B9A9), Color(0xFFDACEBF), Color(0xFF30282A), Color(0xFFF4EBDF), Color(0xFFD09D8A), 0.12f);

    companion object {
        /**
         * Matching is exact and case-sensitive, and any name not listed falls back to Paper.
         */
        fun forHero(hero: String) = when (hero) { "ada", "june", "frida", "misato", "scheherazade", "amara", "leonardo" -> Paper; "leia", "lara", "amelia", "freya", "athena", "luz", "indy", "mulan", "arthur" -> Atlas; "iris", "holmes", "medusa", "mina", "dracula" -> Casebook; "faye", "bond", "spike", "morticia", "celeste", "cleopatra", "ines" -> Velvet; "motoko", "neo", "sora", "nadia", "tesla" -> Signal; else -> Paper }
    }
}

fun Modifier.matchSurface(theme: MatchTheme): Modifier {
    if (theme == MatchTheme.Paper) {
        return linenDesk()
    }

    return this
        .background(theme.frame)
        .drawBehind {
            val pattern = theme.accent.copy(alpha = 0.15f)
            val gap = 20.dp.toPx()
            // Signal packs its horizontal rules three times as densely, about 6.7 dp apart instead
            // of 20 dp.
            val step = if (theme == MatchTheme.Signal) gap / 3f else gap
            var y = 0f
            while (y < size.height) {
                if (theme == MatchTheme.Velvet) {
                    // Velvet draws two 45-degree diagonals from each left-edge point y, one rising
                    // and one falling across the width, so their crossings form a diamond lattice.
                    drawLine(pattern, Offset(0f, y), Offset(size.width, y - size.width), 1f.dp.toPx())
                    drawLine(pattern, Offset(0f, y), Offset(size.width, y + size.width), 1f.dp.toPx())
                } else {
                    drawLine(pattern, Offset(0f, y), Offset(size.width, y), 0.65f.dp.toPx())
                }
                y += step
            }
            // Atlas adds vertical lines at the same 20 dp spacing, turning the horizontal rules
            // into a grid.
            if (theme == MatchTheme.Atlas) {
                var x = 0f
                while (x < size.width) {
                    drawLine(pattern, Offset(x, 0f), Offset(x, size.height), 0.65f.dp.toPx())
                    x += gap
                }
            }
        }
}

@Composable
fun MatchBanner(vm: Studio, hero: String, theme: MatchTheme) {
    Box(
        Modifier.fillMaxWidth().height(92f.dp).clip(RoundedCornerShape(14f.dp)).matchSurface(theme),
        contentAlignment = Alignment.TopStart,
    ) {
        Art(vm, hero, "scene", Modifier.fillMaxSize(), ContentScale.Crop)
        // The gradient runs from near-opaque frame color on the left to transparent on the right,
        // so the text column stays readable over the art.
        Spacer(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(listOf(theme.frame.copy(alpha = 0.98f), theme.frame.copy(alpha = 0.87f), Color.Transparent)),
            ),
        )
        Column(Modifier.align(Alignment.CenterStart).padding(horizontal = 16f.dp), horizontalAlignment = Alignment.Start) {
            Text(vm.hero.optString("name"), color = Color.White, fontSize = 13.sp)
            Text(
                theme.title,
                color = Color.White,
                fontSize = 25.sp,
                fontFamily = if (theme == MatchTheme.Signal) FontFamily.Monospace else FontFamily.Serif,
            )
        }
    }
}

fun DrawScope.matchFlash(theme: MatchTheme, center: Offset, unit: Float, progress: Float) {
    // Nothing is drawn at or outside either end of the range, so progress values of 0, 1 or beyond
    // simply show no flash.
    if (progress <= 0f || progress >= 1f) return
    // Alpha follows sin(pi * progress) * 0.95, which is 0 at both ends and peaks at 0.95 when
    // progress is 0.5.
    val color = theme.accent.copy(alpha = sin(PI * progress).toFloat() * 0.95f)
    // Spread grows linearly from 0.16 to 0.58 of unit. For example, unit 100 px at progress 0.5
    // gives a radius of 37 px.
    val spread = 0.16f + progress * 0.42f
    val radius = unit * spread
    when (theme) {
        MatchTheme.Signal -> {
            drawLine(color, center - Offset(radius, 0f), center + Offset(radius, 0f), 2f.dp.toPx())
            drawCircle(color, radius * 0.72f, center, style = Stroke(1f.dp.toPx()))
        }
        // Four rays point at 0, 90, 180 and 270 degrees, each running from 35% of the radius out
        // to the full radius.
        MatchTheme.Velvet -> repeat(4) { index ->
            val angle = index * PI / 2.0
            val direction = Offset(cos(angle).toFloat(), sin(angle).toFloat()) * radius
            drawLine(color, center + direction * 0.35f, center + direction, 2f.dp.toPx())
        }
        MatchTheme.Atlas -> {
            drawCircle(color, radius, center, style = Stroke(1.5f.dp.toPx()))
            drawLine(color, center - Offset(0f, radius), center + Offset(0f, radius), 1f.dp.toPx())
        }
        MatchTheme.Casebook -> {
            drawCircle(color, radius * 0.72f, center, style = Stroke(2f.dp.toPx()))
            // The tick runs from 52% to 100% of the (radius, radius) offset, toward the lower
            // right, like a handle on the ring.
            drawLine(color, center + Offset(radius, radius) * 0.52f, center + Offset(radius, radius), 2f.dp.toPx())
        }
        // Paper draws no flash.
        MatchTheme.Paper -> Unit
    }
}
