/*
 * Renders a published ticket as the body of a history card inside a column scope. It shows a
 * header row with the heading, title and status badge, then a summary row with the leg count and
 * the optional model estimate and total odds, then a toggle label. The expanded flag comes from
 * the caller's MutableState, which this code reads but never writes, so whatever flips that state
 * controls whether the leg list and link button appear.
 */
package rs.galrezo.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

// Content of the history ticket card: its title, status, odds,
// the expandable list of legs and the link button.
@Composable
private fun ColumnScope.HistoryTicketContent(
    ticket: PublishedDailyTicket,
    onOpen: (String) -> Unit,
    heading: String?,
    expandedState: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // heading is force-unwrapped, so callers must pass a non-null value, and a null
                // throws NullPointerException during composition.
                Text(heading!!, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Text(ticket.title, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            PTStatusBadge(ticket.status)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("${ticket.legs.size} para", style = MaterialTheme.typography.bodySmall)
            // Locale.US keeps a dot as the decimal separator on any device locale, so an estimate
            // of 63.27 shows as "Model: 63.3%". A null estimate or null odds hides its text
            // entirely.
            ticket.estimate?.let { Text("Model: ${String.format(Locale.US, "%.1f", it)}%", style = MaterialTheme.typography.bodySmall) }
            ticket.totalOdds?.let { Text("Kvota: ${String.format(Locale.US, "%.2f", it)}", style = MaterialTheme.typography.bodySmall) }
        }
        val expanded = expandedState.value
        Text(
            if (expanded) "Sakrij detalje" else "Prikaži parove i rezultate",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        if (expanded) {
            ticket.legs.forEachIndexed { index, leg ->
                if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                RecommendationLegLine(leg, index + 1)
            }
            // The button appears only when trustedLink accepts the link, and onOpen receives the
            // link string unchanged.
            if (trustedLink(ticket.link)) {
                TextButton(onClick = { onOpen(ticket.link) }) { Text("Pogledaj u klađenju") }
            }
        }
    }
}
