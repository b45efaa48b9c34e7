/*
 * Builds the Compose onboarding and settings screens, all reading and writing shared state on the
 * Studio passed in as vm. The welcome screen shows a swipeable portrait carousel and enables
 * account creation, guest entry and login only once two consent boxes are ticked and vm.busy is
 * false. Companion cards and the carousel both overlay their images with PortraitCaption. Settings
 * panels keep edits in saveable local state and pass them to a vm method inside vm.job only when
 * the user presses a button. Outside links go through ExternalLink, which reports failures in
 * vm.notice instead of letting them escape.
 */
package studio.bellelio

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Opens url in an external viewer when the link is tapped. A null scheme, such as a relative path,
 * fails the require. Having no app to handle the intent makes startActivity throw. runCatching
 * catches both, so either case sets vm.notice.
 */
@Composable
private fun ExternalLink(label: String, url: String, vm: Studio) {
    val context = LocalContext.current
    Link(label) {
        // Only web links are opened; anything else shows a notice.
        runCatching {
            val uri = Uri.parse(url)
            require(uri.scheme == "http" || uri.scheme == "https")
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }.onFailure {
            vm.notice = "This link could not be opened."
        }
    }
}

/**
 * Makes the whole row, label included, one toggle target with checkbox semantics, at least 44dp
 * tall so it stays easy to tap.
 */
@Composable
private fun ConsentRow(value: Boolean, onChange: (Boolean) -> Unit, label: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = value, role = Role.Checkbox, onValueChange = onChange)
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The callback is null so the Checkbox does not consume taps itself; the row's toggleable
        // handles them, which avoids a second, conflicting click handler.
        Checkbox(checked = value, onCheckedChange = null)
        Text(label, color = ink, fontSize = 15.sp)
    }
}

@Composable
fun Welcome(vm: Studio, onRegister: () -> Unit, onLogin: () -> Unit) {
    Text(
        "A spark starts\nwith a hello",
        textAlign = TextAlign.Center,
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 51.sp,
        lineHeight = 52.sp,
        letterSpacing = (-1.3).sp,
        color = ink,
        modifier = Modifier.fillMaxWidth(),
    )
    val carousel = listOf(
        "Motoko" to R.drawable.onboard_motoko,
        "Faye" to R.drawable.onboard_faye,
        "Misato" to R.drawable.onboard_misato,
    )
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Centres one page and shows the neighbours at the edges. A page is 65% of the width,
        // capped at 300dp. At 400dp wide a page is 260dp and each inset is 70dp. At 600dp the cap
        // applies, so a page is 300dp and each inset is 150dp.
        val sideInset = (maxWidth - minOf(maxWidth * 0.65f, 300.dp)) / 2
        // Starting on index 1 opens on the middle of the three portraits, so one neighbour peeks
        // in on each side.
        val pager = rememberPagerState(initialPage = 1) { carousel.size }
        HorizontalPager(
            state = pager,
            pageSpacing = 10.dp,
            contentPadding = PaddingValues(horizontal = sideInset),
        ) { index ->
            val (name, art) = carousel[index]
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.91f)
                    .clip(rounded),
            ) {
                Image(
                    painterResource(art),
                    name,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alignment = Alignment.TopCenter,
                )
                // Null xp hides the score line, because these onboarding portraits have no score.
                PortraitCaption(name, null, Modifier.align(Alignment.BottomStart))
            }
        }
    }
    Panel {
        Text(
            "In live chat, GroqCloud processes your messages to create each companion’s reply.",
            color = dim,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                ConsentRow(vm.privacyAccepted, { vm.privacyAccepted = it }, "I accept the Privacy Policy.")
            }
            // The policy page is served from the same base address as vm.api, so changing that
            // base moves this link too.
            ExternalLink("Read", "${vm.api.base}/privacy", vm)
        }
        ConsentRow(vm.adultConfirmed, { vm.adultConfirmed = it }, "I confirm I am 18 or older.")
        // Create account, Guest and Log in all share this flag, so none can be pressed until both
        // consents are given, nor while a job is running.
        val canJoin = vm.adultConfirmed && vm.privacyAccepted && !vm.busy
        Btn("Create account", enabled = canJoin, modifier = Modifier.fillMaxWidth(), onClick = onRegister)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Guest entry runs vm.guest inside vm.job here, while the other two buttons hand
            // control back to the caller.
            TextButton(
                onClick = { vm.job { vm.guest() } },
                enabled = canJoin,
                colors = ButtonDefaults.textButtonColors(disabledContentColor = dim),
            ) { Text("Guest", maxLines = 1) }
            TextButton(
                onClick = onLogin,
                enabled = canJoin,
                colors = ButtonDefaults.textButtonColors(disabledContentColor = dim),
            ) { Text("Log in", maxLines = 1) }
        }
    }
}

@Composable
fun CompanionCard(vm: Studio, hero: JSONObject, modifier: Modifier, onClick: () -> Unit) {
    // getString and getInt throw JSONException when a key is missing, so each hero object must
    // carry id, name and xp.
    Box(modifier.aspectRatio(0.82f).clip(rounded).clickable(onClick = onClick)) {
        Art(vm, hero.getString("id"), "cover", Modifier.fillMaxSize(), ContentScale.Crop, Alignment.TopCenter)
        PortraitCaption(hero.getString("name"), hero.getInt("xp"), Modifier.align(Alignment.BottomStart))
    }
}

@Composable
fun PortraitCaption(name: String, xp: Int?, modifier: Modifier) {
    // The gradient runs from transparent to a near-opaque dark tint. The 28dp top padding gives it
    // room to fade in above the text, so the caption stays readable on light artwork.
    Column(
        modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xEC100D12))))
            .padding(start = 12.dp, top = 28.dp, end = 10.dp, bottom = 12.dp),
    ) {
        Text(
            name,
            color = Color.White,
            fontSize = 19.sp,
            lineHeight = 23.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif,
        )
        if (xp != null) {
            Text("♥ $xp", color = Color(0xFFFFACBD), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun AddressSettings(vm: Studio) {
    // Missing preferences leave storedName and storedPronouns as empty strings, so both fields
    // start blank.
    val preferences = vm.state.optJSONObject("addressPreferences")
    val storedName = preferences?.optString("name").orEmpty()
    val storedPronouns = preferences?.optString("pronouns").orEmpty()
    // Keying on the stored value resets the field whenever vm.state brings a different stored
    // value, which discards any unsaved edit. The state otherwise survives configuration changes.
    val name = rememberSaveable(storedName) { mutableStateOf(storedName) }
    val pronouns = rememberSaveable(storedPronouns) { mutableStateOf(storedPronouns) }
    Panel {
        Title("How should we address you?", 23)
        Text("Your companions use these details in conversation.", color = dim)
        OutlinedTextField(
            value = name.value,
            onValueChange = { if (it.length <= 60) name.value = it },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = pronouns.value,
            onValueChange = { if (it.length <= 40) pronouns.value = it },
            label = { Text("Pronouns") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Btn(
            "Save preferences",
            !vm.busy && (name.value != storedName || pronouns.value != storedPronouns),
            onClick = { vm.job { vm.saveAddress(name.value, pronouns.value) } },
        )
    }
}

@Composable
fun SupportSettings(vm: Studio) {
    // The message lives outside the dialog, so Cancel hides the dialog but keeps the draft for the
    // next opening.
    val showFeedback = rememberSaveable { mutableStateOf(false) }
    val message = rememberSaveable { mutableStateOf("") }
    Panel {
        Title("Support", 23)
        Link("Send feedback") { showFeedback.value = true }
        ExternalLink(
            "Developer website ↗",
            vm.state.optString("developerWebsite", "https://developer.example"),
            vm,
        )
        ExternalLink("Privacy Policy", "${vm.api.base}/privacy", vm)
    }
    if (showFeedback.value) {
        AlertDialog(
            onDismissRequest = { if (!vm.busy) showFeedback.value = false },
            confirmButton = {
                TextButton(
                    onClick = { vm.job { vm.sendFeedback(message.value, showFeedback) } },
                    enabled = message.value.isNotBlank() && !vm.busy,
                ) { Text("Send") }
            },
            dismissButton = {
                TextButton(onClick = { showFeedback.value = false }, enabled = !vm.busy) {
                    Text("Cancel")
                }
            },
            title = { Text("Send feedback") },
            text = {
                OutlinedTextField(
                    value = message.value,
                    onValueChange = { if (it.length <= 1500) message.value = it },
                    label = { Text("Message") },
                    maxLines = 7,
                    minLines = 3,
                )
            },
        )
    }
}
