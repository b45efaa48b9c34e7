package studio.bellelio

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.time.LocalDate
import java.time.ZoneOffset

private val paper = Color(0xFF0D0A0F)
private val line = Color(0xFF3C3740)
private val plum = Color(0xFF19181C)   // raised surfaces

@Composable
fun Shell(vm: Studio) {
    val tabs = listOf("discover" to "Discover", "chats" to "Chats", "arcade" to "Arcade", "account" to "Settings")
    val inTabs = tabs.any { it.first == vm.screen }
    val rewardRollDate = vm.state.optJSONObject("dailyRewards")?.optString("date")
    // Refresh once the daily rewards roll over at the next UTC midnight.
    LaunchedEffect(rewardRollDate, vm.screen) {
        // Without a dailyRewards object there is no date to watch, so no timer runs.
        rewardRollDate ?: return@LaunchedEffect
        // The rollover is the start of the day after the stored date, in UTC.
        val nextRollAt = LocalDate.parse(rewardRollDate).plusDays(1)
            .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        if (!isActive) return@LaunchedEffect
        // The wait is clamped to 500 ms to 60 s, so a distant rollover is rechecked at least once
        // a minute, and a rollover already past never spins faster than twice a second. For
        // example, with three hours left the first wait is 60 s.
        delay((nextRollAt - System.currentTimeMillis()).coerceIn(500, 60_000))
        while (true) {
            // A refresh is started only after the rollover has passed and no other job is running.
            // The 60 s pause afterwards keeps it from firing again before the new date arrives and
            // restarts this effect.
            if (System.currentTimeMillis() >= nextRollAt && !vm.busy) {
                vm.job { vm.refreshApp(reconcile = false) }
                delay(60_000)
            }
            if (!isActive) break
            delay((nextRollAt - System.currentTimeMillis()).coerceIn(500, 60_000))
        }
    }
    // Back is handled in-app everywhere except on the root screens.
    BackHandler(enabled = vm.screen !in listOf("welcome", "discover", "tour"), onBack = { vm.back() })

    Column(Modifier.fillMaxSize().background(paper).systemBarsPadding().imePadding(),
           verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header
        if (vm.screen != "welcome" && vm.screen != "tour") {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (inTabs) {
                    val title = when (vm.screen) {
                        "discover" -> "Discover"; "chats" -> "Conversations"
                        "arcade" -> "The arcade"; "account" -> "Settings"; else -> "Discover"
                    }
                    Title(title, 28)
                }
                // The name screen shows no back link in the header.
                if (!inTabs && vm.screen != "name") {
                    Link("‹ Back") { vm.back() }
                }
                Spacer(Modifier.weight(1f))
                if (vm.state.has("coins") && vm.screen !in listOf("name", "register", "login")) WalletButton(vm)
            }
        }
        if (vm.busy) {
            // No bar while the chosen companion's reply is pending in the chat.
            val waitingOnMeAlready = vm.screen == "chat" && vm.pendingReply?.heroId == vm.chosen
            if (!waitingOnMeAlready) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        }

        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Keying on the screen drops remembered state on every switch, so discover, chats and
            // arcade each start fresh even though all three use Discover.
            key(vm.screen) {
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
            HorizontalDivider(color = line)
        // The insets are zero because the column already pads for the system bars, and applying
        // them again would pad twice.
        NavigationBar(Modifier.fillMaxWidth().height(66.dp),
            containerColor = plum, tonalElevation = 0.dp,
            windowInsets = WindowInsets(0, 0, 0, 0)
        ) {
                tabs.forEach { (route, label) ->
                    NavigationBarItem(
                        selected = vm.screen == route,
                        onClick = { vm.screen = route },
                        icon = {},
                        label = { Text(label) },
                    )
                }
            }
        }
    }
    // The ad credit receipt takes precedence over the daily reward popup.
    if (vm.showAdCreditReceipt) {
        // Dismissing the receipt lets the daily reward popup show on the next composition if its
        // conditions still hold.
        AdCreditReceipt { vm.showAdCreditReceipt = false }
    } else if (vm.rewardPopup && vm.screen == "discover" && vm.state.has("dailyRewards")) {
        Dialog(onDismissRequest = { vm.rewardPopup = false }) { DailyRewards(vm, true) }
    }
    // An empty notice means no dialog, so clearing it is what closes the dialog.
    if (vm.notice.isNotEmpty()) AlertDialog(onDismissRequest = { vm.notice = "" }, confirmButton = { Link("OK") { vm.notice = "" } }, text = { Text(vm.notice) })
}
