package studio.bellelio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private val blush = Color(0xFF492431)
private val rounded = RoundedCornerShape(16.dp)

@Composable
fun Chat(vm: Studio) {
    val hero = vm.hero
    val heroId = vm.chosen
    val name = hero.optString("name")
    val art by rememberArtwork(vm, heroId, "cover")
    // When the background reply lands (keyed on its op id), it appears as the last bubble.
    val pending = vm.pendingReply.takeIf { it?.heroId == heroId }
    // Keyed on heroId, so switching hero drops the old draft instead of carrying it over.
    var draft by remember(heroId) { mutableStateOf("") }
    // The op id travels with the draft, so a draft restored from cache keeps the id it was first
    // saved with, and only a new hero gets a fresh one.
    var opId by remember(heroId) { mutableStateOf(UUID.randomUUID().toString()) }
    val draftKey = "draft-$heroId"
    val scope = rememberCoroutineScope()
    var showClear by remember { mutableStateOf(false) }

    // Wait until the studio is idle, then run this hero's chat job.
    LaunchedEffect(heroId) {
        // snapshotFlow emits the current value first, so an already idle studio starts the chat
        // job at once.
        snapshotFlow { vm.busy }.first { b -> !b }
        vm.job { vm.resumeChat(heroId) }
    }
    // Restore the saved draft and its op id, unless a reply is pending.
    LaunchedEffect(heroId, pending?.op) {
        if (pending == null) {
            draft = vm.cache.read(draftKey) ?: ""
            // An empty or missing cached op id falls back to a new UUID, so the op id is never
            // blank.
            opId = vm.cache.read("$draftKey-op").orEmpty().ifEmpty { UUID.randomUUID().toString() }
        }
    }
    val scroll = rememberScrollState()
    // keep the newest line in view as the conversation grows
    LaunchedEffect(vm.history, scroll.maxValue) { scroll.scrollTo(scroll.maxValue) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ChatAvatar(art, name, 48.dp)
                    // optInt yields 0 when "remaining" is absent.
                    Column { Title(name, 26); Tag("AI COMPANION  ·  ${vm.state.optInt("remaining")} REPLIES LEFT") }
                }

                // The exchange
                Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    CompanionBubble(art, name) { Text(hero.optString("greeting"), color = Color.White) }
                    // The pending reply is drawn below, so its entry is left out of the history here.
                    objects(vm.history).filter { it.optString("op") != pending?.op }.forEach { m ->
                        Text(m.getString("body"), color = Color.White,
                            modifier = Modifier.align(Alignment.End).clip(rounded)
                                .background(blush).border(1.dp, Color(0xFF693749), rounded)
                                .padding(12.dp))
                        CompanionBubble(art, name) {
                            Text(m.optString("reply"), color = Color.White)
                        }
                    }

                    // The new reply lands as the last bubble when the background call returns
                    pending?.let { pr ->
                        Text(pr.body, color = Color.White,
                            modifier = Modifier.align(Alignment.End).clip(rounded)
                                .background(blush).border(1.dp, Color(0xFF693749), rounded).padding(12.dp))
                        CompanionBubble(art, name) {
                            Text("$name is typing…", color = Color.White)
                        }
                    }
                }

                // While a reply is pending the field shows empty, since the sent text is already
                // drawn as the last bubble and would otherwise appear twice.
                OutlinedTextField(value = if (pending == null) draft else "", onValueChange = { v ->
                    draft = v
                    scope.launch {
                        vm.cache.write(draftKey, v)
                        // The op id is written next to every draft edit so the pair stays matched
                        // when restored.
                        vm.cache.write("$draftKey-op", opId)
                    }
                }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy,
                    placeholder = { Text("Say something…") }, maxLines = 4)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Link("Clear history") { showClear = true }
                    Spacer(Modifier.weight(1f))
                    // Whitespace-only drafts cannot be sent; the text is trimmed on send.
                    val sendReady = draft.isNotBlank() && !vm.busy
                    Btn("Send", sendReady) {
                        vm.send(heroId, opId, draft.trim())
                        draft = ""
                    }
                }
                if (showClear) AlertDialog(
                    onDismissRequest = { showClear = false },
                    title = { Text("Clear conversation history?") },
                    text = { Tag("PASSAGES & HISTORY ARE NOT REVERSIBLE  ·  FAVORITE TO PROTECT") },
                    confirmButton = {
                        TextButton({ showClear = false; vm.clearChat(heroId) }) {
                            Text("Clear", color = Color(0xFFFF5C8D)) }
                    },
                    dismissButton = { TextButton({ showClear = false }) { Text("Cancel") } })
    }
}
