package studio.bellelio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private val ink = Color(0xFFF6F3F6)

@Composable private fun ColumnScope.greetingBubble(p: JSONObject) {
    Text(p.optString("greeting"), color = ink)
}

@Composable private fun ColumnScope.replyBubble(m: JSONObject, s: Studio, id: String) {
    Text(m.getString("reply"))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A missing "gain" reads as 0, which hides the tag.
        if (m.optInt("gain") > 0) Tag("+${m.optInt("gain")} AFFINITY")
        // Keyed on s, id and m so the click handler is rebuilt when the message changes instead of
        // reporting a stale one.
        Link("Report", remember(s, id, m) { { s.job(reportJob(s, id, m)) } })
    }
}

@Composable private fun ColumnScope.typingBubble(accent: String) { TypingIndicator(accent) }

private fun sendInput(scope: CoroutineScope, input: androidx.compose.runtime.MutableState<String>,
    chatId: androidx.compose.runtime.MutableState<String>, s: Studio, id: String, text: String) {
    // State is left untouched, so nothing is sent and the field keeps its old text.
    if (text.length > 2000) return // over-long input is ignored
    input.value = text
    val draftId = java.util.UUID.randomUUID().toString()
    // The new id is stored before launching, so a later sendMessage reads it from chatId.
    chatId.value = draftId
    scope.launch { s.job(sendJob(s, id, text, draftId)) }
}

private fun openFlag(flagged: androidx.compose.runtime.MutableState<Boolean>) { flagged.value = true }

private fun sendMessage(s: Studio, id: String, input: androidx.compose.runtime.MutableState<String>,
    chatId: androidx.compose.runtime.MutableState<String>) {
    s.sendMessage(id, chatId.value, input.value)
    // Cleared only after the value above is read.
    input.value = ""
}

private fun closeFlag(flagged: androidx.compose.runtime.MutableState<Boolean>) { flagged.value = false }

@Composable private fun clearLink(s: Studio, id: String, flagged: androidx.compose.runtime.MutableState<Boolean>) {
    Link("Clear", remember(s, id) { {
        flagged.value = false; s.job(clearJob(s, id))
    } })
}

@Composable private fun cancelLink(flagged: androidx.compose.runtime.MutableState<Boolean>) {
    Link("Cancel", remember { { flagged.value = false } })
}
