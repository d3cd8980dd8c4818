/*
 * Renders one recommendation card for each lazy-list index. Each card keeps two remembered flags,
 * one for legs and one for details. Both flags reset whenever the item id or the selected day
 * changes. The section string decides which flag a card click flips. The body receives both flags
 * and a toggle for details.
 */
package rs.galrezo.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Item content of the recommendation list. Keeps the per-item expansion
 * state, keyed by item id and selected day, and delegates the item body to
 * [recommendationItemBody].
 */
private class RecommendationItemRow(
    private val items: List<RecommendationItem>,
    private val sectionState: MutableState<String>,
    private val dayState: MutableIntState,
    private val onOpenLink: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // This value is read during composition, so a change of section recomposes the row and
        // picks the click behavior again.
        val section = sectionState.value
        val isAiTickets = section == "ai_tickets"
        // The state is keyed on id and day. Switching from day 3 to day 4 recreates it as false,
        // which collapses the legs.
        var legsExpanded by remember(item.id, dayState.intValue) { mutableStateOf(false) }
        // This uses the same keys as legsExpanded, so the details collapse together with the legs
        // when the item or day changes.
        var expanded by remember(item.id, dayState.intValue) { mutableStateOf(false) }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Ticket cards toggle their legs, other cards their details.
                    if (isAiTickets) {
                        legsExpanded = !legsExpanded
                    } else {
                        expanded = !expanded
                    }
                },
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // Both flags are passed as plain values. Inside the body only expanded can be flipped,
            // through onExpandedToggle, whatever the section is.
            recommendationItemBody(
                item = item,
                isAiTickets = isAiTickets,
                legsExpanded = legsExpanded,
                expanded = expanded,
                onOpenLink = onOpenLink,
                onExpandedToggle = { expanded = !expanded },
            )
        }
    }
}
