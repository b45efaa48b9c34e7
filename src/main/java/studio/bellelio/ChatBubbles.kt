/*
 * Builds the chat row pieces: a round avatar, a companion message bubble that pairs that avatar
 * with caller-supplied content, and a typing line with animated dots. CompanionBubble reuses
 * ChatAvatar at 34 dp. TypingIndicator reads a stored reduced-motion flag on each composition and
 * either drives one shared 0-to-1 phase that all three dots offset from, or leaves the dots still
 * and fully opaque.
 */
package studio.bellelio

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos

/** Circular portrait; up to two initials of the name stand in when there
 *  is no bitmap. */
@Composable
fun ChatAvatar(bitmap: ImageBitmap?, name: String, size: Dp) {
    // Clipping before the background and border keeps both inside the circle, so a cropped
    // portrait never shows square corners.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(tint)
            .border(1.dp, line, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap,
                "$name's portrait",
                Modifier.fillMaxSize(),
                alignment = Alignment.TopCenter,
                contentScale = ContentScale.Crop,
            )
        } else {
            // Takes the first character of each space-separated word, so "Ada Lovelace" gives
            // "AL". Empty pieces from doubled spaces add nothing, and a blank name yields no text.
            val initials = name.split(' ').mapNotNull { it.firstOrNull() }.take(2).joinToString("")
            Text(initials, color = rose)
        }
    }
}

/**
 * Places the avatar at the top left. The bubble gets all remaining width through weight(1f), and
 * its end padding leaves a 12 dp gap at the right edge. The inner padding(12.dp) comes after the
 * border, so the content sits inside the rounded outline.
 */
@Composable
fun CompanionBubble(
    bitmap: ImageBitmap?,
    name: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ChatAvatar(bitmap, name, size = 34.dp)
        Column(
            Modifier
                .weight(1f)
                .padding(end = 12.dp)
                .clip(rounded)
                .background(plum)
                .border(1.dp, line, rounded)
                .padding(12.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/** Three bouncing dots; they stay still when reduced motion is on. */
@Composable
fun TypingIndicator(name: String) {
    // Read on every composition, with false when nothing is stored.
    val reduceMotion = LocalContext.current
        .getSharedPreferences("paper_keepsakes", Context.MODE_PRIVATE)
        .getBoolean("reduced", false)
    val transition = if (reduceMotion) {
        null
    } else {
        // The phase runs linearly from 0 to 1 every 1,050 ms and then restarts.
        rememberInfiniteTransition("Typing")
            .animateFloat(
                0f,
                1f,
                infiniteRepeatable(tween(1_050, easing = LinearEasing)),
                label = "Typing dots",
            )
    }
    // A polite live region lets accessibility services announce the typing text without
    // interrupting speech.
    Row(
        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("$name is typing", color = dim, fontSize = 14.sp)
        repeat(3) { index ->
            Spacer(
                Modifier
                    .size(5.dp)
                    .graphicsLayer {
                        // The phase is read inside graphicsLayer, so each frame updates only the
                        // layer and does not recompose. The wave is 0.5 − 0.5·cos(2π(t −
                        // 0.16·index)), which ranges from 0 to 1. At t = 0.5 the first dot peaks
                        // at 1, and each later dot lags by 0.16 of a cycle.
                        val wave = transition?.value?.let {
                            (0.5 - cos((it - index * 0.16) * 2 * PI) * 0.5).toFloat()
                        } ?: 0f
                        translationY = -3.dp.toPx() * wave
                        // Alpha runs from 0.45 to 1 as a dot rises. With reduced motion, wave is
                        // 0, so the dots stay flat at full opacity.
                        alpha = if (reduceMotion) 1f else 0.45f + 0.55f * wave
                    }
                    .background(rose, CircleShape),
            )
        }
    }
}
