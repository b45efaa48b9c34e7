package studio.bellelio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val ink = Color(0xFFF6F3F6); val paper = Color(0xFF0D0A0F); val plum = Color(0xFF19181C)
val rose = Color(0xFFFB849A); val dim = Color(0xFFBDB6C1); val line = Color(0xFF3C3740)
val tint = Color(0xFF2A272E); val onAccent = Color(0xFF290E1A); val blush = Color(0xFF492431); val lavender = Color(0xFFC1ADFF)
val actionGradient = Brush.horizontalGradient(listOf(Color(0xFFF16C91), Color(0xFFFF929D)))
val rewardGradient = Brush.horizontalGradient(listOf(Color(0xFF31203F), Color(0xFF442334), Color(0xFF272027)))
val rounded = RoundedCornerShape(16.dp)
/**
 * Line height tracks size plus 3, e.g. 34 gives 37sp.
 */
@Composable fun Title(t: String, size: Int = 34) = Text(t, color = ink, fontSize = size.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif, letterSpacing = (-0.6).sp, lineHeight = (size + 3).sp)
@Composable fun Tag(t: String) = Text(t, color = rose, fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.sp)
@Composable fun Btn(t: String, on: Boolean = true, modifier: Modifier = Modifier, click: () -> Unit) {
  // Transparent container lets the gradient, drawn by the background modifier, show through; the
  // gradient is added only when enabled, so disabled buttons show the tint container instead.
  // RoundedCornerShape(50) is 50 percent of the height, a pill at any size.
  Button(onClick = click, modifier = modifier.heightIn(min = 46.dp).then(if (on) Modifier.background(actionGradient, RoundedCornerShape(50)) else Modifier), enabled = on, colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = onAccent, disabledContainerColor = tint, disabledContentColor = dim)) { Text(t, fontWeight = FontWeight.Bold) }
}
@Composable fun Link(t: String, click: () -> Unit) = TextButton(onClick = click) { Text(t) }
/**
 * Order matters: clip precedes background so the fill follows the rounded corners, and padding
 * comes last so content sits inside the 1dp border.
 */
@Composable fun Panel(content: @Composable ColumnScope.() -> Unit) = Column(Modifier.fillMaxWidth().clip(rounded).background(plum).border(1.dp, line, rounded).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
