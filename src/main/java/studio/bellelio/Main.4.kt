package studio.bellelio

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val paper = Color(0xFF0D0A0F)

private val rose = Color(0xFFFB849A)

private val dim = Color(0xFFBDB6C1)

private val blush = Color(0xFF492431)

private val rounded = RoundedCornerShape(16.dp)

@Composable
fun RowScope.NavigationTabs(tabs: List<Pair<String, String>>, vm: Studio) {
    // Tabs are matched to vm.screen by exact string key, so each key must be unique and spelled
    // the same wherever vm.screen is set.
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
 * Any key not listed here, "settings" included, gets the settings drawable, so a new tab shows
 * that icon until it is given a case of its own.
 */
fun tabIcon(key: String): Int = when (key) {
    "discover" -> R.drawable.tab_discover
    "chats" -> R.drawable.tab_chat
    "arcade" -> R.drawable.tab_game
    else -> R.drawable.tab_settings
}

/**
 * Both back entry points share one path, so back behaves the same from either.
 */
fun backFromShell(vm: Studio) {
    back(vm)
}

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
        // Fills the width but stops at 610dp tall.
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
