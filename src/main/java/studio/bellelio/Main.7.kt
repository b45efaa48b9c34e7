package studio.bellelio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.ChoiceLabel(selected: String, allLabel: String) {
    // The "All" choice is shown with the caller's label; any other choice is shown as is.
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
    // The menu closes after the selection is passed on.
    items.forEach { item -> DropdownMenuItem(text = { Text(item) }, onClick = { onSelected(item); closeChoiceMenu(opened) }) }
}

@Composable
fun Discover(vm: Studio) {
    val screen = vm.screen
    // "All" means no filter on that field. rememberSaveable keeps the choices across configuration
    // changes.
    var source by rememberSaveable { mutableStateOf("All") }
    var gender by rememberSaveable { mutableStateOf("All") }
    var trait by rememberSaveable { mutableStateOf("All") }
    var sort by rememberSaveable { mutableStateOf("Featured") }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (screen == "arcade") item { RecruitCard() }
        if (screen == "discover" || screen == "arcade") item { DailyEntry(vm) }
        if (screen == "discover") {
            item { Filters(vm, source, { source = it }, gender, { gender = it }, trait, { trait = it }, sort, { sort = it }) }
            // The action row appears only while at least one filter narrows the list; the sort
            // alone never shows it.
            if (source != "All" || gender != "All" || trait != "All") {
                item { FilterActions(source, gender, trait) }
            }
        }
        // Heroes narrowed by the chats screen and the active filters; "Featured" keeps the original order
        val visibleHeroes = vm.heroes.filter { hero ->
            (screen != "chats" || hero.optBoolean("hasChat")) &&
                (source == "All" || hero.optString("source") == source) &&
                (gender == "All" || hero.optString("gender") == gender) &&
                (trait == "All" || hero.optString("trait") == trait)
        }.let { items ->
            when (sort) {
                "Newest" -> items.sortedByDescending { it.optLong("createdAt") }
                "Name" -> items.sortedBy { it.optString("name") }
                "Affinity" -> items.sortedByDescending { it.optInt("affinity") }
                else -> items
            }
        }
        // An empty result still shows a message: a filter hint on discover, a generic one on other
        // screens.
        if (visibleHeroes.isEmpty()) item { Markdown(if (screen == "discover") "No titles match those filters." else "No heroes match.") }
        // Each lazy row holds two heroes, the last possibly one. The key joins both ids with "|",
        // so hero ids must be unique or two rows could get the same key, which a lazy list
        // rejects.
        items(visibleHeroes.chunked(2), key = { row -> row.joinToString("|") { it.optString("id") } }) { row ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
                row.forEach { hero ->
                    val name = hero.optString("name")
                    val avatar = hero.optString("avatar")
                    // weight(1f) splits the row evenly between its cards. A tap opens that hero's
                    // chat route by id.
                    Card(Modifier.weight(1f).clickable { vm.go("chat/${hero.optString("id")}") }, shape = RoundedCornerShape(14.dp)) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Avatar(name, avatar, 72.dp)
                            Text(name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(hero.optString("trait"), fontSize = 11.sp, color = if (screen == "shop") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                            // On the shop screen the status always reads "Shop". Elsewhere, heroes
                            // with a chat show their last activity as relative time; the others
                            // read "Anime" or "Owned" by origin.
                            Text(if (screen == "shop") "Shop" else { if (hero.optBoolean("hasChat")) relative(hero.optString("lastActive")) else if (hero.optString("origin") == "anime") "Anime" else "Owned" }, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
