/*
 * Draws one history ticket card for a lazy-list index by looking the ticket up in items and
 * passing onOpenLink through.
 */
package rs.galrezo.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Item content of the history ticket list. */
private class HistoryTicketItem(
    private val items: List<PublishedDailyTicket>,
    private val onOpenLink: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items.
        val ticket = items[i]
        HistoryTicketCard(ticket, onOpenLink)
    }
}
