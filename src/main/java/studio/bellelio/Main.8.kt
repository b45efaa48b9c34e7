package studio.bellelio

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private val dim = Color(0xFFBDB6C1)

@Composable
private fun LazyItemScope.discoverFilterRow(
    vm: Studio,
    source: MutableState<String>,
    gender: MutableState<String>,
    search: MutableState<String>,
    sort: MutableState<String>,
) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each hero must have a "source" string or getString throws. Values appear in first-seen
        // order.
        val sources = listOf("All") + vm.heroes.map { it.getString("source") }.distinct()
        Choice("World", sources, source.value) { source.value = it }
        val genders = listOf("All", "Woman", "Man")
        Choice("Gender", genders, gender.value) { gender.value = it }
        val traits = listOf("All") + vm.heroes.map { it.getString("trait") }.distinct()
        // The Character choice reads and writes the search state, which is why clearing filters
        // sets search back to "All".
        Choice("Character", traits, search.value) { search.value = it }
        val sorts = listOf("Featured", "Name", "Newest", "Affinity")
        Choice("Sort", sorts, sort.value) { sort.value = it }
    }
}

@Composable
private fun LazyItemScope.clearFiltersItem(source: MutableState<String>, gender: MutableState<String>, search: MutableState<String>) {
    // Sort is left as chosen; only the three filters reset.
    Link("Clear filters") {
        source.value = "All"
        gender.value = "All"
        search.value = "All"
    }
}

@Composable
private fun LazyItemScope.emptyStateItem(id: String) {
    Text(if (id == "chats") "Your conversations appear here after your first message." else "No matches. Try clearing a filter.", color = dim)
}

/**
 * Precondition: items is non-empty, since first() throws otherwise.
 */
private fun firstHeroId(items: List<JSONObject>): String = items.first().getString("id")

/**
 * Checks run from the highest threshold down, so order matters: 25 is "Close", not "Familiar".
 * Anything below 5, including negatives, is "New".
 */
fun stage(affinity: Int) = when {
    affinity >= 50 -> "Trusted"
    affinity >= 20 -> "Close"
    affinity >= 5 -> "Familiar"
    else -> "New"
}

@Composable
fun Profile(vm: Studio) {
    val h = vm.hero
    // Nothing is drawn until a hero with an id is selected.
    if (!h.has("id")) return
    val cover = rememberArtwork(vm, vm.chosen, "cover")
    ScrollPage {
        profileContent(vm, h, cover, this)
    }
}
