/*
 * Renders one Compose card for a daily ticket. The caller passes a nullable ticket, its position
 * in the list and a link callback. A null ticket shows a placeholder message instead of any
 * details. Whether the legs are shown is state held inside the card, and the link string is handed
 * to the caller rather than opened here.
 */
package rs.galrezo.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

// Card for a published daily ticket: header, status badge, date, leg count, odds and estimate,
// the toggle for the legs, and the link button.
@Composable
private fun PublishedTicketCard(
    ticket: PublishedDailyTicket?,
    index: Int,
    onLinkClick: (String) -> Unit,
) {
    // Remembered per card instance, so it survives recomposition but resets to collapsed when the
    // card leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The title depends only on index: 0 gives today's title, and every other value,
                // including negatives, gives tomorrow's.
                Text(
                    if (index == 0) "Tiket dana" else "Tiket za sutra",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The badge appears only when a ticket exists; the placeholder branch below has no
                // status.
                ticket?.let { PTStatusBadge(it.status) }
            }

            if (ticket == null) {
                Text(
                    "Zvanični dnevni tiket još nije objavljen ili nije dostupan kroz mobilni API.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // A blank date is skipped so the card does not show an empty label line.
                if (ticket.date.isNotBlank()) {
                    Text(
                        ticket.date,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${ticket.legs.size} para", fontWeight = FontWeight.SemiBold)
                    // Locale.US forces a dot separator; odds 3.456 show as "Kvota: 3.46", and null
                    // odds omit the text entirely.
                    ticket.totalOdds?.let { Text("Kvota: ${String.format(Locale.US, "%.2f", it)}", fontWeight = FontWeight.SemiBold) }
                    ticket.estimate?.let {
                        // The estimate is printed as is with one decimal and a percent sign, so
                        // 62.37 shows "Model: 62.4%".
                        Text("Model: ${String.format(Locale.US, "%.1f", it)}%", style = MaterialTheme.typography.bodySmall)
                    }
                }
                OutlinedButton(onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (expanded) "Sakrij parove" else "Prikaži parove i rezultate")
                }
                if (expanded) {
                    // Numbering is 1-based, and dividers go only between legs. Empty legs draw
                    // nothing here, while the count above reads "0 para".
                    ticket.legs.forEachIndexed { legIndex, leg ->
                        if (legIndex > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        RecommendationLegLine(leg, legIndex + 1)
                    }
                }
                // The button is shown only when trustedLink returns true; the callback receives
                // the link string unchanged.
                if (trustedLink(ticket.link)) {
                    TextButton(onClick = { onLinkClick(ticket.link) }) { Text("Otvori zvanične parove") }
                }
            }
        }
    }
}
