/*
 * Builds the app's Compose interface: a shared palette and small styled widgets, the Shell that
 * frames every screen, and the account, discovery, profile and chat screens. Every screen reads
 * and writes one shared Studio object. Its screen string chooses what Shell draws, and tabs, back
 * navigation and buttons change it, while state, heroes, history, busy and pendingReply feed what
 * is shown. Actions such as signing in, deleting, reloading or clearing history are passed to
 * vm.job as lambdas. While busy is set, inputs are disabled and a thin progress bar shows. Both
 * back paths end in back(), which maps each screen to its parent.
 */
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyItemScope
import org.json.JSONObject
import androidx.compose.foundation.Image
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/**
 * Dark palette shared by every widget here: ink is the main text colour on the paper background,
 * and rose marks selected and highlighted items.
 */
val ink = Color(0xFFF6F3F6); val paper = Color(0xFF0D0A0F); val plum = Color(0xFF19181C)
val rose = Color(0xFFFB849A); val dim = Color(0xFFBDB6C1); val line = Color(0xFF3C3740)
val tint = Color(0xFF2A272E); val onAccent = Color(0xFF290E1A); val blush = Color(0xFF492431); val lavender = Color(0xFFC1ADFF)
/**
 * Drawn behind enabled Btn instances; Btn keeps its own container transparent so this gradient
 * shows through.
 */
val actionGradient = Brush.horizontalGradient(listOf(Color(0xFFF16C91), Color(0xFFFF929D)))
val rewardGradient = Brush.horizontalGradient(listOf(Color(0xFF31203F), Color(0xFF442334), Color(0xFF272027)))
val rounded = RoundedCornerShape(16.dp)
/**
 * Line height follows the font size plus 3, so the default 34 gives 37.sp and the header's 28
 * gives 31.sp.
 */
@Composable fun Title(text: String, size: Int = 34) = Text(text, color = ink, fontSize = size.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif, letterSpacing = (-0.6).sp, lineHeight = (size + 3).sp)
@Composable fun Tag(text: String) = Text(text, color = rose, fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.sp)
/**
 * The gradient is added only while enabled. A disabled button falls back to the solid tint
 * container with dim text, so it never looks pressable.
 */
@Composable fun Btn(text: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
  Button(onClick = onClick, modifier = modifier.heightIn(min = 46.dp).then(if (enabled) Modifier.background(actionGradient, RoundedCornerShape(50)) else Modifier), enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = onAccent, disabledContainerColor = tint, disabledContentColor = dim)) { Text(text, fontWeight = FontWeight.Bold) }
}
@Composable fun Link(text: String, click: () -> Unit) = TextButton(onClick = click) { Text(text) }
/**
 * Rounded bordered card that spaces its children 8.dp apart; RecruitCard uses it.
 */
@Composable fun Panel(content: @Composable ColumnScope.() -> Unit) = Column(Modifier.fillMaxWidth().clip(rounded).background(plum).border(1.dp, line, rounded).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)

/**
 * Full-size column that scrolls vertically and spaces children 14.dp apart, used as the page body
 * by Profile.
 */
@Composable
fun ScrollPage(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) { content() }
}

// Moves to the parent of the current screen; the name screen is finished instead.
fun back(vm: Studio) {
    // The screen is read once so the when below matches the value from the moment back was
    // pressed.
    val screen = vm.screen
    // The name screen does not navigate anywhere: it calls finishName(null) and returns without
    // changing screen.
    if (screen == "name") { vm.finishName(null); return }
    // Example mapping: "game" goes to "daily" only when the current game object has a dailyDate
    // key, otherwise to "arcadeHero". "login" goes to "welcome" with an empty token and to
    // "account" with any token. Every unlisted screen, tab screens included, falls back to
    // "discover".
    vm.screen = when (screen) {
        "game" -> if (vm.game.has("dailyDate")) "daily" else "arcadeHero"
        "chat", "gallery" -> "profile"
        "arcadeHero" -> "profile"
        "login", "register" -> if (vm.api.token.isEmpty()) "welcome" else "account"
        else -> "discover"
    }
}

/**
 * Root frame of the app. It draws the header, progress bar, current screen, bottom tabs and global
 * dialogs around whatever vm.screen names.
 */
@Composable
fun Shell(vm: Studio) {
    // Each pair is a screen key and its tab label. Being on one of these keys decides whether the
    // header title and bottom bar appear instead of a Back link.
    val tabs = listOf("discover" to "Discover", "chats" to "Chats", "arcade" to "Arcade", "account" to "Settings")
    val inTabs = tabs.any { it.first == vm.screen }
    // Null when state has no dailyRewards object. The roll-over effect below then returns at once.
    val rewardRollDate = vm.state.optJSONObject("dailyRewards")?.optString("date")
    // Refresh once the daily rewards roll over at the next UTC midnight.
    LaunchedEffect(rewardRollDate, vm.screen) {
        // The effect restarts whenever the reward date or the screen changes, which cancels the
        // old loop before a new one starts.
        rewardRollDate ?: return@LaunchedEffect
        // Next roll-over is the start of the day after the reward date, in UTC, as epoch
        // milliseconds.
        val nextRollAt = LocalDate.parse(rewardRollDate).plusDays(1)
            .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        if (!isActive) return@LaunchedEffect
        // The wait is clamped to 0.5–60 s. With 3 minutes left it sleeps 60 s and checks again.
        // With 200 ms left it sleeps 500 ms, so the loop never spins.
        delay((nextRollAt - System.currentTimeMillis()).coerceIn(500, 60_000))
        while (true) {
            // Once past the roll-over, and only when no other job runs, it queues checkDailyScreen
            // and then waits a full minute so it does not queue the check again at once. A busy
            // studio just retries on the next tick.
            if (System.currentTimeMillis() >= nextRollAt && !vm.busy) {
                vm.job { checkDailyScreen(vm) }
                delay(60_000)
            }
            if (!isActive) break
            // After the roll-over has passed, the difference is negative and clamps to 500 ms, so
            // until the check runs the loop polls twice a second.
            delay((nextRollAt - System.currentTimeMillis()).coerceIn(500, 60_000))
        }
    }
    // Back is handled in-app everywhere except on the root screens.
    BackHandler(enabled = vm.screen !in listOf("welcome", "discover", "tour"), onBack = { backFromNavigation(vm) })

    // systemBarsPadding and imePadding keep the header and the chat text field clear of the status
    // bar and the on-screen keyboard.
    Column(Modifier.fillMaxSize().background(paper).systemBarsPadding().imePadding(),
           verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header
        if (vm.screen != "welcome" && vm.screen != "tour") {
            // Header row. The title shows on tab screens, the Back link on every other screen
            // except name, and the wallet button is pushed to the far end by the weighted spacer.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (inTabs) {
                    // The else branch is never taken while inTabs holds, because only the four tab
                    // keys reach it.
                    val title = when (vm.screen) {
                        "discover" -> "Discover"; "chats" -> "Conversations"
                        "arcade" -> "The arcade"; "account" -> "Settings"; else -> "Discover"
                    }
                    Title(title, 28)
                }
                if (!inTabs && vm.screen != "name") {
                    Link("‹ Back") { backFromShell(vm) }
                }
                Spacer(Modifier.weight(1f))
                // The wallet appears only once state carries coins, and stays hidden on the name
                // and sign-in screens.
                if (vm.state.has("coins") && vm.screen !in listOf("name", "register", "login")) WalletButton(vm)
            }
        }
        if (vm.busy) {
            // No bar while the chosen companion's reply is pending in the chat.
            val replyPending = vm.screen == "chat" && vm.pendingReply?.heroId == vm.chosen
            if (!replyPending) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        }

        // weight(1f) gives the screen all height left between the header and the tab bar.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Keying on the screen drops everything remembered inside when the screen changes.
            // Even discover, chats and arcade, which all draw Discover, start with fresh filter
            // state.
            key(vm.screen) {
                // Each screen string maps to one composable. A string not listed draws nothing in
                // this box.
                when (vm.screen) {
                    "welcome" -> Account(vm)
                    "discover" -> Discover(vm)
                    "chats" -> Discover(vm)
                    "arcade" -> Discover(vm)
                    "account" -> Account(vm)
                    "register" -> Account(vm)
                    "login" -> Account(vm)
                    "daily" -> DailyRewards(vm)
                    "tour" -> CompanionTour(vm)
                    "rewardAd" -> RewardAd(vm)
                    "name" -> PreferredNameScreen(vm)
                    "profile" -> Profile(vm)
                    "gallery" -> Gallery(vm)
                    "chat" -> Chat(vm)
                    "game" -> Game(vm)
                    "arcadeHero" -> ArcadeMenu(vm)
                }
            }
        }

        // Bottom tab bar, shown only on the tab screens.
        if (inTabs) {
            // The bar's own window insets are zeroed because the column above already applies
            // systemBarsPadding.
            HorizontalDivider(color = line)
        NavigationBar(Modifier.fillMaxWidth().height(66.dp),
            containerColor = plum, tonalElevation = 0.dp,
            windowInsets = WindowInsets(0, 0, 0, 0)
        ) {
                // Tab items are drawn inside the NavigationBar's RowScope, which NavigationTabs
                // needs for NavigationBarItem.
                NavigationTabs(tabs, vm)
            }
        }
    }
    // The ad credit receipt takes precedence over the daily reward popup.
    if (vm.showAdCreditReceipt) {
        AdCreditReceipt { vm.showAdCreditReceipt = false }
    } else if (vm.rewardPopup && vm.screen == "discover" && vm.state.has("dailyRewards")) {
        // The reward popup opens only on discover, with dailyRewards present. Dismissing it clears
        // rewardPopup, so it stays closed until something sets the flag again.
        Dialog(onDismissRequest = { vm.rewardPopup = false }) { ShellSurface(vm) }
    }
    // Any non-empty notice shows as a dialog. Both the OK link and dismissal reset it to empty,
    // which hides it.
    if (vm.notice.isNotEmpty()) AlertDialog(onDismissRequest = { vm.notice = "" }, confirmButton = { Link("OK") { vm.notice = "" } }, text = { Text(vm.notice) })
}

@Composable
fun RowScope.NavigationTabs(tabs: List<Pair<String, String>>, vm: Studio) {
    // One item per tab. Tapping sets vm.screen to the tab key, and the item whose key equals the
    // current screen is drawn selected in rose.
    tabs.forEach { (key, label) ->
        val icon = tabIcon(key)
        NavigationBarItem(
            selected = vm.screen == key,
            onClick = { vm.screen = key },
            icon = {
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp)
                )
            },
            label = { Text(label, fontSize = 12.sp, maxLines = 1) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = rose,
                selectedTextColor = rose,
                indicatorColor = blush,
                unselectedIconColor = dim,
                unselectedTextColor = dim
            )
        )
    }
}

/**
 * Any key other than the first three, including "account", gets the settings icon.
 */
fun tabIcon(key: String): Int = when (key) {
    "discover" -> R.drawable.tab_discover
    "chats" -> R.drawable.tab_chat
    "arcade" -> R.drawable.tab_game
    else -> R.drawable.tab_settings
}

/**
 * Header Back link path. It does exactly what back() does.
 */
fun backFromShell(vm: Studio) {
    back(vm)
}

/**
 * System back path from BackHandler, also identical to back().
 */
fun backFromNavigation(vm: Studio) {
    back(vm)
}

fun hideAdCreditReceipt(vm: Studio) {
    vm.showAdCreditReceipt = false
}

fun hideRewardPopup(vm: Studio) {
    vm.rewardPopup = false
}

@Composable
fun ShellSurface(vm: Studio) {
    Surface(
        shape = rounded,
        color = paper
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 610.dp)
        ) {
            DailyRewards(vm, true)
        }
    }
}

fun clearNotice(vm: Studio) {
    vm.notice = ""
}

@Composable
fun NoticeText(vm: Studio) {
    Text(vm.notice)
}

@Composable
fun NoticeOk(vm: Studio) {
    Link("OK", { clearNotice(vm) })
}

/**
 * Draws the welcome, account and sign-in/register screens from one composable, switching on
 * vm.screen.
 */
@Composable
fun Account(vm: Studio) {
    // rememberSaveable lets the typed email survive recreation such as rotation. The password uses
    // plain remember, so it is not saved across recreation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showGdpr by remember { mutableStateOf(false) }
    val screen = vm.screen

    // The next UTC midnight shown in the device's zone, formatted like "Tue 02:00" for a device
    // two hours ahead of UTC. AccountCard receives it.
    val refreshDate = LocalDate.now(ZoneOffset.UTC).plusDays(1)
        .atStartOfDay(ZoneOffset.UTC)
        .withZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("EEE HH:mm", Locale.ENGLISH))

    // Auth screens get centered; the other screens start at the top.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, if (screen == "register" || screen == "login") Alignment.CenterVertically else Alignment.Top),
        horizontalAlignment = if (screen == "register" || screen == "login") Alignment.CenterHorizontally else Alignment.Start,
    ) {
        when (screen) {
            "welcome" -> Welcome(vm, { vm.screen = "register" }, { vm.screen = "login" })
            "account" -> {
                // Account page: profile card, then the settings.
                var signOutConfirm by rememberSaveable { mutableStateOf(false) }
                // The sign-out callback only opens the confirmation, and the delete callback only
                // sets showGdpr, so neither action runs without a dialog.
                AccountCard(vm, refreshDate, { signOutConfirm = true }, { showGdpr = true })
                AddressSettings(vm)
                SupportSettings(vm)
                // Confirming calls vm.leave() and then closes the dialog. Cancel or dismissal only
                // closes it.
                if (signOutConfirm) {
                    AlertDialog(
                        onDismissRequest = { signOutConfirm = false },
                        title = { Text("Sign out?") },
                        text = {
                            Text("You’ll need your email and password to sign back in. Activities already uploaded stay on your account.")
                        },
                        confirmButton = {
                            TextButton(onClick = { vm.leave(); signOutConfirm = false }) {
                                Text("Sign out", color = Color(0xFFEF5350))
                            }
                        },
                        dismissButton = { TextButton(onClick = { signOutConfirm = false }) { Text("Cancel") } },
                    )
                }
            }
            else -> {
                val isLogin = screen == "login"
                Title(if (isLogin) "Sign in" else "Create account")
                // With a token present the user is already signed in, as a guest or otherwise, so
                // the note warns before another account is opened.
                if (isLogin && vm.api.token.isNotEmpty()) {
                    Text(
                        "Signing in opens that account. To keep this guest's progress, " +
                            "register it with a new email first.",
                        color = dim,
                    )
                }
                OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth())
                OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth())
                // Disabled while busy, so a second submit cannot be queued during a pending one.
                // The field values are wrapped in new state holders at click time and passed to
                // submitAccount.
                Btn(
                    if (isLogin) "Sign in" else "Create account",
                    !vm.busy,
                    Modifier.widthIn(max = 440.dp).fillMaxWidth().heightIn(min = 52.dp),
                    { submitAccount(vm, !isLogin, mutableStateOf(email), mutableStateOf(password)) },
                )
            }
        }
    }
    // The delete job is queued first and the dialog closed after, both in the same click.
    if (showGdpr) {
        AlertDialog(
            onDismissRequest = { showGdpr = false },
            title = { Text("Delete Afterglow account?") },
            text = { Text("This permanently deletes your Afterglow account and account data. Strava will still have its own disconnect step.") },
            confirmButton = { TextButton(onClick = { vm.job { accountDeleteAction(vm) }; showGdpr = false }) { Text("Delete & disconnect", color = Color(0xFFEF5350)) } },
            dismissButton = { TextButton(onClick = { showGdpr = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Small state helpers used by the account and sign-out widgets below; each just reads or writes
 * the value of the holder it is given.
 */
private fun emptyText(): MutableState<String> {
    return mutableStateOf("")
}

private fun currentText(state: MutableState<String>): String {
    return state.value
}

private fun currentOtherText(state: MutableState<String>): String {
    return state.value
}

private fun currentFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun goToRegister(studio: Studio) {
    studio.screen = "register"
}

private fun goToLogin(studio: Studio) {
    studio.screen = "login"
}

private fun emptyFlag(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun isSignOutShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSignOutShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showSignOut(state: MutableState<Boolean>) {
    setSignOutShown(state, true)
}

private fun showDelete(state: MutableState<Boolean>) {
    setFlag(state, true)
}

private fun hideSignOut(state: MutableState<Boolean>) {
    setSignOutShown(state, false)
}

@Composable
private fun signedOutNote(studio: Studio) {
    // A blank email means a guest profile, so the note warns that signing out loses it for good.
    val email = studio.state.optString("email")
    Text(if (email.isBlank()) "This guest profile cannot be reopened after sign-out. Register first to keep access to your conversations and coins." else "Your progress will be here when you sign in again.")
}

@Composable
private fun signOutLink(showSignOut: MutableState<Boolean>, studio: Studio) {
    Link("Sign out") { signOutAndLeave(studio, showSignOut) }
}

/**
 * Closes the confirmation before leave() so the dialog is gone from the current state when leaving
 * takes effect.
 */
private fun signOutAndLeave(studio: Studio, showSignOut: MutableState<Boolean>) {
    setSignOutShown(showSignOut, false)
    studio.leave()
}

@Composable
private fun stayLink(showSignOut: MutableState<Boolean>) {
    Link("Stay") { closeSignOut(showSignOut) }
}

private fun closeSignOut(showSignOut: MutableState<Boolean>) {
    setSignOutShown(showSignOut, false)
}

private fun updateEmail(state: MutableState<String>, email: String) {
    state.value = email
}

private fun updatePassword(state: MutableState<String>, password: String) {
    state.value = password
}

/**
 * The flag is inverted: register=true makes accountSignInAction's first argument false, and
 * register=false makes it true.
 */
private fun submitAccount(studio: Studio, register: Boolean, email: MutableState<String>, password: MutableState<String>) {
    studio.job { accountSignInAction(!register, studio, email, password) }
}

private fun dismissDelete(state: MutableState<Boolean>) {
    setFlag(state, false)
}

@Composable
private fun deleteLink(studio: Studio, showDelete: MutableState<Boolean>) {
    Link("Delete") { confirmDelete(studio, showDelete) }
}

/**
 * Hides the dialog before queuing accountDeleteAction so it cannot be confirmed twice.
 */
private fun confirmDelete(studio: Studio, showDelete: MutableState<Boolean>) {
    setFlag(showDelete, false)
    studio.job { accountDeleteAction(studio) }
}

@Composable
private fun cancelLink(showDelete: MutableState<Boolean>) {
    Link("Cancel") { cancelDelete(showDelete) }
}

private fun cancelDelete(state: MutableState<Boolean>) {
    setFlag(state, false)
}

/**
 * Dropdown filter button. The expanded flag is local, so each Choice opens and closes on its own.
 */
@Composable
fun Choice(label: String, values: List<String>, selected: String, onChange: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        // The border is highlighted once a value other than the defaults is picked.
        val isFilter = selected != "All" && selected != "Featured"
        OutlinedButton(onClick = { openChoiceMenu(expanded) }, colors = ButtonDefaults.outlinedButtonColors(containerColor = tint, contentColor = ink), border = BorderStroke(1.dp, if (isFilter) rose else line), contentPadding = PaddingValues(horizontal = 12.dp)) {
            ChoiceLabel(selected, label)
        }
        DropdownMenu(expanded = currentFlag(expanded), onDismissRequest = { closeChoiceMenu(expanded) }) {
            ChoiceMenuItems(values, expanded, onChange)
        }
    }
}

@Composable
private fun RowScope.ChoiceLabel(selected: String, allLabel: String) {
    // With "All" selected the button shows the filter's label, such as "Gender", instead of the
    // word "All"; any other value, "Featured" included, is shown as is.
    Text(if (selected == "All") allLabel else selected, fontSize = 13.sp, fontWeight = FontWeight.Medium)
}

private fun openChoiceMenu(opened: MutableState<Boolean>) {
    opened.value = true
}

private fun closeChoiceMenu(opened: MutableState<Boolean>) {
    opened.value = false
}

@Composable
private fun ColumnScope.ChoiceMenuItems(items: List<String>, opened: MutableState<Boolean>, onSelected: (String) -> Unit) {
    // Picking an item reports it through onSelected first and then closes the menu.
    items.forEach { item -> DropdownMenuItem(text = { Text(item) }, onClick = { onSelected(item); closeChoiceMenu(opened) }) }
}

/** How long ago an ISO instant was, in short: "just now", "5m ago", "3h ago", "2d ago"; blank if unreadable. */
fun relative(time: String): String {
    // Whole seconds between the instant and now. For instance 7200 gives "2h ago" and 90 gives "1m
    // ago". A future instant yields a negative count and falls into "just now".
    val seconds = runCatching { Duration.between(Instant.parse(time), Instant.now()).seconds }.getOrNull() ?: return ""
    return when {
        seconds < 60 -> "just now"
        seconds < 3_600 -> "${seconds / 60}m ago"
        // Integer division truncates, so 86_399 seconds still reads "23h ago".
        seconds < 86_400 -> "${seconds / 3_600}h ago"
        else -> "${seconds / 86_400}d ago"
    }
}

@Composable
fun RecruitCard() = Panel {
    Title("Pick a companion", 23)
    Text("Choose someone below to play a round with them.", color = dim)
}

/**
 * Shared list for the discover, chats and arcade tabs. The screen decides which header items
 * appear, which heroes pass, and where a tap leads.
 */
@Composable
fun Discover(vm: Studio) {
    val screen = vm.screen
    // Filter and sort choices survive recreation but, because Shell keys content on the screen,
    // reset when the user switches tabs.
    val source = rememberSaveable { mutableStateOf("All") }
    val gender = rememberSaveable { mutableStateOf("All") }
    val trait = rememberSaveable { mutableStateOf("All") }
    val sort = rememberSaveable { mutableStateOf("Featured") }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Header items differ by tab: arcade gets the recruit card and daily entry, discover gets
        // the daily entry and the filter row, and chats gets neither.
        if (screen == "arcade") item { RecruitCard() }
        if (screen == "discover" || screen == "arcade") item { DailyEntry(vm) }
        if (screen == "discover") {
            item { discoverFilterRow(vm, source, gender, trait, sort) }
            // Clear filters shows only while a filter is set. The sort choice does not count and
            // is not reset by it.
            if (source.value != "All" || gender.value != "All" || trait.value != "All") {
                item { clearFiltersItem(source, gender, trait) }
            }
        }
        // Heroes narrowed by the chats screen and the active filters; "Featured" keeps the original order
        val visibleHeroes = vm.heroes.filter { hero ->
            (screen != "chats" || hero.optBoolean("hasChat")) &&
                (source.value == "All" || hero.optString("source") == source.value) &&
                (gender.value == "All" || hero.optString("gender") == gender.value) &&
                (trait.value == "All" || hero.optString("trait") == trait.value)
        }.let { items ->
            when (sort.value) {
                "Newest" -> items.sortedByDescending { it.optLong("createdAt") }
                "Name" -> items.sortedBy { it.optString("name") }
                "Affinity" -> items.sortedByDescending { it.optInt("affinity") }
                else -> items
            }
        }
        // An empty result still shows a message: a conversations line on chats, a filter hint on
        // every other screen.
        if (visibleHeroes.isEmpty()) item { emptyStateItem(screen) }
        // Heroes go two per row. Five heroes give rows of 2, 2 and 1, and the lone card fills the
        // row because it is the only weighted child. The row key joins ids, for example "a|b", so
        // hero ids must be unique for the keys to be unique.
        items(visibleHeroes.chunked(2), key = { row -> row.joinToString("|") { it.optString("id") } }) { row ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
                row.forEach { hero ->
                    val name = hero.optString("name")
                    val avatar = hero.optString("avatar")
                    // weight(1f) splits the row evenly between its cards. A tap opens that hero's
                    // profile from discover, their chat from chats and their arcade from the
                    // arcade tab.
                    Card(Modifier.weight(1f).clickable { discoverSelectAction(vm, hero, screen) }, shape = RoundedCornerShape(14.dp)) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Avatar(name, avatar, 72.dp)
                            Text(name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(hero.optString("trait"), fontSize = 11.sp, color = if (screen == "shop") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                            // Status line: "Shop" on a shop screen, the relative last-active time
                            // when a chat exists, "Anime" for anime origin, otherwise "Owned".
                            Text(if (screen == "shop") "Shop" else { if (hero.optBoolean("hasChat")) relative(hero.optString("lastActive")) else if (hero.optString("origin") == "anime") "Anime" else "Owned" }, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Horizontally scrolling row of the four dropdowns, each writing into the state holder Discover
 * owns.
 */
@Composable
private fun LazyItemScope.discoverFilterRow(
    vm: Studio,
    source: MutableState<String>,
    gender: MutableState<String>,
    trait: MutableState<String>,
    sort: MutableState<String>,
) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Options come from the loaded heroes, deduplicated in first-seen order. getString throws
        // on a missing key, so every hero must carry source and trait.
        val sources = listOf("All") + vm.heroes.map { it.getString("source") }.distinct()
        Choice("World", sources, source.value) { source.value = it }
        // Gender options are fixed, unlike source and trait, which come from the data.
        val genders = listOf("All", "Woman", "Man")
        Choice("Gender", genders, gender.value) { gender.value = it }
        val traits = listOf("All") + vm.heroes.map { it.getString("trait") }.distinct()
        Choice("Character", traits, trait.value) { trait.value = it }
        val sorts = listOf("Featured", "Name", "Newest", "Affinity")
        Choice("Sort", sorts, sort.value) { sort.value = it }
    }
}

@Composable
private fun LazyItemScope.clearFiltersItem(source: MutableState<String>, gender: MutableState<String>, trait: MutableState<String>) {
    Link("Clear filters") {
        source.value = "All"
        gender.value = "All"
        trait.value = "All"
    }
}

@Composable
private fun LazyItemScope.emptyStateItem(screen: String) {
    Text(if (screen == "chats") "Your conversations appear here after your first message." else "No matches. Try clearing a filter.", color = dim)
}

private fun firstHeroId(items: List<JSONObject>): String = items.first().getString("id")

/**
 * Maps affinity to a label at thresholds 5, 20 and 50. For example 4 is "New", 20 is "Close" and
 * 49 is still "Close".
 */
fun stage(affinity: Int) = when {
    affinity >= 50 -> "Trusted"
    affinity >= 20 -> "Close"
    affinity >= 5 -> "Familiar"
    else -> "New"
}

/**
 * Shows nothing until the selected hero object has an id. The cover artwork is loaded through
 * rememberArtwork for vm.chosen.
 */
@Composable
fun Profile(vm: Studio) {
    val hero = vm.hero
    if (!hero.has("id")) return
    val cover = rememberArtwork(vm, vm.chosen, "cover")
    ScrollPage {
        ProfileBody(vm, hero, cover)
    }
}

// Content of the Profile page: portrait with caption, chat button, navigation row and bio.
@Composable
private fun ColumnScope.ProfileBody(studio: Studio, hero: JSONObject, portraitState: State<ImageBitmap?>) {
    // The caption is drawn whether or not the bitmap has loaded, so name and xp appear before the
    // image.
    PortraitFrame(portraitState.value) {
        val bitmap = portraitState.value
        if (bitmap != null) {
            Image(
                bitmap,
                hero.getString("name"),
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // getString and getInt require name, xp and bio on the hero, unlike the opt calls used
        // elsewhere.
        PortraitCaption(hero.getString("name"), hero.getInt("xp"), Modifier.align(Alignment.BottomStart))
    }
    // Opens the chat through studio.chat with the chosen id; the other two buttons only set the
    // screen to gallery or arcadeHero.
    Btn("Start chat", modifier = Modifier.fillMaxWidth()) { studio.chat(studio.chosen) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = { studio.screen = "gallery" }, modifier = Modifier.weight(1f)) {
            Text("Gallery")
        }
        OutlinedButton(onClick = { studio.screen = "arcadeHero" }, modifier = Modifier.weight(1f)) {
            Text("Arcade")
        }
    }
    Text(hero.getString("bio"), color = dim, fontSize = 17.sp, lineHeight = 24.sp)
}

/**
 * Conversation screen for vm.chosen. It draws the history, an optimistic pending exchange, a draft
 * box persisted to vm.cache, and send and clear controls.
 */
@Composable
fun Chat(vm: Studio) {
    val hero = vm.hero
    val heroId = vm.chosen
    val name = hero.optString("name")
    val art by rememberArtwork(vm, heroId, "cover")
    // When the background reply lands (keyed on its op id), it appears as the last bubble.
    val pending = vm.pendingReply.takeIf { it?.heroId == heroId }
    // Both draft and opId are remembered per hero id, so switching companion starts from a fresh
    // pair before the cache restores the saved ones.
    var draft by remember(heroId) { mutableStateOf("") }
    var opId by remember(heroId) { mutableStateOf(UUID.randomUUID().toString()) }
    val draftKey = "draft-$heroId"
    val scope = rememberCoroutineScope()
    var showClear by remember { mutableStateOf(false) }

    // Wait until the studio is idle, then run this hero's chat job.
    LaunchedEffect(heroId) {
        // Suspends until busy is false, so the history reload is not queued while another job is
        // still running.
        snapshotFlow { vm.busy }.first { b -> !b }
        vm.job { chatReloadHistory(vm, heroId) }
    }
    // Restore the saved draft and its op id, unless a reply is pending.
    LaunchedEffect(heroId, pending?.op) {
        // While a reply is pending, the stored draft is not reloaded. When pending clears or its
        // op changes, the effect runs again and reads the draft and op id back from the cache, or
        // makes a new id if none is stored.
        if (pending == null) {
            draft = vm.cache.read(draftKey) ?: ""
            opId = vm.cache.read("$draftKey-op").orEmpty().ifEmpty { UUID.randomUUID().toString() }
        }
    }
    val scroll = rememberScrollState()
    // keep the newest line in view as the conversation grows
    LaunchedEffect(vm.history, scroll.maxValue) { scroll.scrollTo(scroll.maxValue) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ChatAvatar(art, name, 48.dp)
                    Column { Title(name, 26); Tag("AI COMPANION  ·  ${vm.state.optInt("remaining")} REPLIES LEFT") }
                }

                // The exchange
                Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    CompanionBubble(art, name) { greetingBubble(hero) }
                    // The pending reply is drawn below, so its entry is left out of the history here.
                    objects(vm.history).filter { it.optString("op") != pending?.op }.forEach { m ->
                        Text(m.getString("body"), color = Color.White,
                            modifier = Modifier.align(Alignment.End).clip(rounded)
                                .background(blush).border(1.dp, Color(0xFF693749), rounded)
                                .padding(12.dp))
                        CompanionBubble(art, name) { replyBubble(m, vm, heroId) }
                    }

                    // The new reply lands as the last bubble when the background call returns
                    pending?.let { pr ->
                        Text(pr.body, color = Color.White,
                            modifier = Modifier.align(Alignment.End).clip(rounded)
                                .background(blush).border(1.dp, Color(0xFF693749), rounded).padding(12.dp))
                        CompanionBubble(art, name) { typingBubble(name) }
                    }
                }

                // The field shows empty while a reply is pending. Each keystroke updates the local
                // draft and launches chatSaveDraft with the current op id.
                OutlinedTextField(value = if (pending == null) draft else "", onValueChange = { v ->
                    draft = v
                    scope.launch { chatSaveDraft(vm, draftKey, v, opId) }
                }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy,
                    placeholder = { Text("Say something…") }, maxLines = 4)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Link("Clear history") { showClear = true }
                    Spacer(Modifier.weight(1f))
                    // Send needs non-blank text and an idle studio. The trimmed draft is sent with
                    // the current opId, then the local draft is cleared.
                    val sendReady = draft.isNotBlank() && !vm.busy
                    Btn("Send", sendReady) {
                        vm.sendMessage(heroId, opId, draft.trim())
                        draft = ""
                    }
                }
                // Clearing history runs only from the confirm button, which closes the dialog
                // before queuing chatClearHistory.
                if (showClear) AlertDialog(
                    onDismissRequest = { showClear = false },
                    title = { Text("Clear conversation history?") },
                    text = { Tag("PASSAGES & HISTORY ARE NOT REVERSIBLE  ·  FAVORITE TO PROTECT") },
                    confirmButton = {
                        TextButton({ showClear = false; vm.job { chatClearHistory(vm, heroId) } }) {
                            Text("Clear", color = Color(0xFFFF5C8D)) }
                    },
                    dismissButton = { TextButton({ showClear = false }) { Text("Cancel") } })
    }
}

@Composable private fun ColumnScope.greetingBubble(hero: JSONObject) {
    Text(hero.optString("greeting"), color = ink)
}

@Composable private fun ColumnScope.replyBubble(m: JSONObject, vm: Studio, id: String) {
    // getString("reply") requires every history entry to carry a reply, while the gain tag shows
    // only for a positive gain.
    Text(m.getString("reply"))
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (m.optInt("gain") > 0) Tag("+${m.optInt("gain")} AFFINITY")
        // Keyed on vm, id and m so the click handler is rebuilt when the message changes instead of
        // reporting a stale one.
        Link("Report", remember(vm, id, m) { { vm.job { chatReportTurn(vm, id, m) } } })
    }
}

@Composable private fun ColumnScope.typingBubble(name: String) { TypingIndicator(name) }

/**
 * Persists a new draft for a hero. Input over 2000 characters leaves all state untouched.
 * Otherwise each call makes a fresh op id and saves the draft under the same "draft-<id>" key Chat
 * reads.
 */
private fun sendInput(scope: CoroutineScope, input: MutableState<String>,
    chatId: MutableState<String>, vm: Studio, id: String, text: String) {
    if (text.length > 2000) return // over-long input is ignored
    input.value = text
    val draftId = UUID.randomUUID().toString()
    chatId.value = draftId
    scope.launch { vm.job { chatSaveDraft(vm, "draft-$id", text, draftId) } }
}

private fun openFlag(flagged: MutableState<Boolean>) { flagged.value = true }

/**
 * Sends the raw input with the stored op id, untrimmed unlike Chat's own Send button, then empties
 * the input.
 */
private fun sendMessage(vm: Studio, id: String, input: MutableState<String>,
    chatId: MutableState<String>) {
    vm.sendMessage(id, chatId.value, input.value)
    input.value = ""
}

private fun closeFlag(flagged: MutableState<Boolean>) { flagged.value = false }

/**
 * Clear link that hides its dialog flag and queues chatClearHistory. The lambda is remembered per
 * studio and hero id.
 */
@Composable private fun clearLink(vm: Studio, id: String, flagged: MutableState<Boolean>) {
    Link("Clear", remember(vm, id) { {
        flagged.value = false; vm.job { chatClearHistory(vm, id) }
    } })
}

