package studio.bellelio

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

private val dim = Color(0xFFBDB6C1)

// Content of the Profile page: portrait with caption, chat button, navigation row and bio.
@Composable
private fun ColumnScope.ProfileBody(studio: Studio, hero: JSONObject, portraitState: State<ImageBitmap?>) {
    // getString and getInt throw JSONException when "name", "xp" or "bio" is missing, so hero must
    // carry all three keys.
    PortraitFrame(portraitState.value) {
        val bitmap = portraitState.value
        // The value stays null until the portrait loads, and meanwhile only the frame and caption
        // show.
        if (bitmap != null) {
            Image(
                bitmap,
                hero.getString("name"),
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // Declared after the image so the caption draws over it, and it shows even without a
        // bitmap.
        PortraitCaption(hero.getString("name"), hero.getInt("xp"), Modifier.align(Alignment.BottomStart))
    }
    Btn("Start chat", modifier = Modifier.fillMaxWidth()) { studio.chat(studio.chosen) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Equal weights split the row evenly between both buttons.
        OutlinedButton(onClick = { studio.screen = "gallery" }, modifier = Modifier.weight(1f)) {
            Text("Gallery")
        }
        OutlinedButton(onClick = { studio.screen = "arcadeHero" }, modifier = Modifier.weight(1f)) {
            Text("Arcade")
        }
    }
    Text(hero.getString("bio"), color = dim, fontSize = 17.sp, lineHeight = 24.sp)
}
