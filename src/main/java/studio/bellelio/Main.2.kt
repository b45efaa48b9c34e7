package studio.bellelio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ScrollPage(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) { content() }
}

// Moves to the parent of the current screen; the name screen is finished instead.
fun back(vm: Studio) {
    val t = vm.screen
    // Returning here keeps the else branch below from reassigning screen to discover.
    if (t == "name") { vm.finishName(null); return }
    // A game with a dailyDate returns to daily; login and register go to welcome when no token is
    // held; any screen not listed falls back to discover.
    vm.screen = when (t) {
        "game" -> if (vm.game.has("dailyDate")) "daily" else "arcadeHero"
        "chat", "gallery" -> "profile"
        "arcadeHero" -> "profile"
        "login", "register" -> if (vm.api.token.isEmpty()) "welcome" else "account"
        else -> "discover"
    }
}
