/*
 * Provides two Compose pieces that work from a shared Studio view model: a screen that asks for
 * the name companions use in chat, and a wallet pill that shows the coin balance and offers a
 * video for coins. Both read values from the vm.state JSON and turn off their actions while
 * vm.busy is set. The name screen seeds its field from the stored preference or a random
 * suggestion. It passes the trimmed result, or null on skip, to vm.finishName. The wallet's dialog
 * starts an ad session through vm.api, keeps its id in vm.adTicket and switches vm.screen to
 * "rewardAd".
 */
package studio.bellelio

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject

const val walletCoin = "\uD83E\uDE99"

private val suggestedNames = "Emma Olivia Ava Sophia Isabella Mia Charlotte Amelia Harper Evelyn Abigail Emily Ella Scarlett Grace Chloe Maya Lily Nora Zoey Hazel Violet Aria Riley Layla Lucy Stella Natalie Hannah Leah Audrey Claire Sarah Alice Ruby Julia Sadie Autumn Naomi Brooke Liam Noah Oliver Elijah James William Benjamin Lucas Henry Alexander Mason Michael Ethan Daniel Jacob Logan Jackson Owen Samuel Matthew David Joseph Carter Wyatt John Luke Isaac Julian Gabriel Dylan Leo Andrew Hudson Aaron Nathan Miles Brooks Wesley Cole Evan".split(" ")

@Composable
fun PreferredNameScreen(vm: Studio) {
    // The seed is the stored name under addressPreferences. A random suggestion is used only when
    // that is missing or blank, so a returning user sees their own name, and rememberSaveable
    // keeps edits across configuration changes.
    val value = rememberSaveable { mutableStateOf(vm.state.optJSONObject("addressPreferences")?.optString("name").orEmpty().ifBlank { suggestedNames.random() }) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), Arrangement.spacedBy(16.dp, Alignment.CenterVertically)) {
        Title("What should we call you?", 36); Text("Your companions will use this name in chat.", color = dim)
        // An edit that would pass 60 characters is dropped whole rather than cut, so a long paste
        // leaves the field unchanged.
        OutlinedTextField(value.value, { if (it.length <= 60) value.value = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, trailingIcon = {
            // Picks a different suggestion than the current one
            TextButton({ value.value = suggestedNames.filter { it != value.value }.random() }) { Text("Shuffle") }
        }, singleLine = true)
        // Trimming happens only at submit, so "  Ann " is saved as "Ann" while the field keeps the
        // spaces.
        Button({ vm.finishName(value.value.trim()) }, Modifier.fillMaxWidth(), !vm.busy && value.value.isNotBlank()) { Text("Save") }
        // Skip passes null rather than an empty string.
        TextButton({ vm.finishName(null) }, Modifier.align(Alignment.CenterHorizontally), !vm.busy) { Text("Skip") }
    }
}

@Composable
fun WalletButton(vm: Studio) {
    // The offer counts only while the reward ad screen isn't showing, so a second ad can't be
    // started from within it.
    val available = vm.state.optBoolean("adAvailable") && vm.screen != "rewardAd"
    // Keyed on vm.screen, so any screen change resets the dialog to closed.
    val open = rememberSaveable(vm.screen) { mutableStateOf(false) }
    // A balance change from 10 to 30 counts through the values in between over 450 ms instead of
    // jumping.
    val count = animateIntAsState(vm.state.optInt("coins"), tween(450), "Wallet")
    val reduced = LocalContext.current.getSharedPreferences("paper_keepsakes", Context.MODE_PRIVATE).getBoolean("reduced", false)
    val pulse = remember { Animatable(1f) }
    // Periodically pulses the balance while a video offer is available and motion isn't reduced
    LaunchedEffect(open.value, available, reduced) {
        // Resetting first means a restart mid-pulse, such as when the dialog opens or the offer
        // ends, never leaves the text enlarged.
        pulse.snapTo(1f)
        if (!available || open.value || reduced) return@LaunchedEffect
        // Each cycle waits 14 s, grows over 320 ms and shrinks over 400 ms. The loop stops only
        // when a key changes or the effect leaves composition.
        while (true) { delay(14_000); pulse.animateTo(1.08f, tween(320)); pulse.animateTo(1f, tween(400)) }
    }
    val shape = RoundedCornerShape(30.dp)
    Row(Modifier.padding(vertical = 3.dp).clip(shape).background(if (available) blush else tint).clickable(available && !vm.busy, role = Role.Button, onClickLabel = "Add coins") { open.value = true }.heightIn(min = 48.dp).padding(start = 14.dp, end = 6.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
        // scaleY copies scaleX so the text grows evenly, and reading the pulse inside
        // graphicsLayer confines its updates to the layer.
        Text("$walletCoin ${count.value}", Modifier.graphicsLayer { scaleX = pulse.value; scaleY = scaleX }, ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Box(Modifier.size(32.dp).background(if (available) rose else dim, RoundedCornerShape(50)), contentAlignment = Alignment.Center) {
            Text("+", color = onAccent, fontSize = 24.sp, lineHeight = 26.sp)
        }
    }
    // The ticket is set before the screen switch, so the reward ad screen has the id when it
    // appears. A reply that isn't a JSONObject or has no "id" throws inside the job.
    if (open.value) AlertDialog({ open.value = false }, { Btn("Watch video", available && !vm.busy, onClick = { open.value = false; vm.job { vm.adTicket = (vm.api.call("/v1/ads/start", "POST") as JSONObject).getString("id"); vm.screen = "rewardAd" } } )
    }, dismissButton = { Link("Not now", { open.value = false }) }, icon = { Text(walletCoin, fontSize = 28.sp) }, title = { Text("Get free coins") }, text = { Text("Watch a short video to add coins to your wallet.") }, shape = rounded, containerColor = plum)
}
