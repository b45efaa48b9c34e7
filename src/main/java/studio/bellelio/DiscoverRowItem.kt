/*
 * Renders one row of a grid of companion cards inside a lazy list, where the items list already
 * holds the JSON objects grouped into rows. Each card takes an equal share of the width, and its
 * click action calls discoverSelectAction with that item and the tab.
 */
package studio.bellelio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

/** One row of companion cards; a lone card is padded with an equal-weight spacer. */
class DiscoverRowItem(
    private val items: List<List<JSONObject>>, 
    private val vm: Studio, 
    private val tab: String
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Keying remember on vm, item and tab keeps the same click lambda across
            // recompositions until one of those changes.
            row.forEach { item -> CompanionCard(vm, item, Modifier.weight(1f), remember(vm, item, tab) { { discoverSelectAction(vm, item, tab) } }) }
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
