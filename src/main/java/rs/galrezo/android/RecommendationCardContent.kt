/*
 * Renders the body of one recommendation card as a Compose column and switches between a ticket
 * layout and a single-match layout on isTicket. Both layouts share the title, league, tipster and
 * tip rows and a row holding the model score and status badge. Ticket cards add leg counts and a
 * collapsible leg list. Match cards add a tap hint and optional details. Two caller-owned
 * MutableState flags drive what is visible: legsExpanded is toggled here, expanded is only read,
 * and link taps go back to the caller through onOpenLink.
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

/**
 * Blank string fields are skipped instead of producing empty rows, so the card shrinks to whatever
 * data the item carries.
 */
@Composable
internal fun ColumnScope.RecommendationCardContent(
    item: RecommendationItem,
    isTicket: Boolean,
    legsExpanded: MutableState<Boolean>,
    onOpenLink: (String) -> Unit,
    expanded: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // With home "A" and a blank away, the title is just "A"; otherwise it reads "A — B".
        Text(
            if (item.away.isBlank()) item.home else "${item.home} — ${item.away}",
            fontWeight = FontWeight.Bold,
        )
        if (item.league.isNotBlank()) {
            Text(
                item.league,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (item.tipster.isNotBlank()) {
            Text("AI tipster: ${item.tipster}", style = MaterialTheme.typography.bodySmall)
        }
        // Shown when either part is present; with only tipName set, the line starts with the two
        // separating spaces.
        if (item.tipCode.isNotBlank() || item.tipName.isNotBlank()) {
            Text("${item.tipCode}  ${item.tipName}", style = MaterialTheme.typography.bodyMedium)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Locale.US keeps a dot as the decimal separator whatever the device locale, so
                // 72.46 becomes "Model: 72.5%". A null score drops the line.
                item.score?.let { score ->
                    Text("Model: ${"%.1f".format(Locale.US, score)}%", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
                // Only single-match cards show the half-time and full-time score.
                if (!isTicket) {
                    PTMatchScore(
                        status = item.status,
                        htHome = item.htHome,
                        htAway = item.htAway,
                        ftHome = item.ftHome,
                        ftAway = item.ftAway,
                    )
                }
            }
            // The weighted column takes the remaining width, so the badge keeps its own size at
            // the row's end.
            PTStatusBadge(item.status)
        }

        if (isTicket) {
            Text(
                "${item.wonLegs} prošlo · ${item.lostLegs} palo · ${item.voidLegs} poništeno",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Writing the caller-held state recomposes the card, and the label below reads the
            // same flag.
            TextButton(onClick = { legsExpanded.value = !legsExpanded.value }) {
                Text(if (legsExpanded.value) "Sakrij parove" else "Prikazi parove (${item.legs.size})")
            }
            if (legsExpanded.value) {
                // An empty leg list still shows the toggle, labelled with a count of 0, and this
                // placeholder when it is opened.
                if (item.legs.isEmpty()) {
                    Text("Parovi još nisu dostupni.", style = MaterialTheme.typography.bodySmall)
                }
                // Legs are numbered from 1
                item.legs.forEachIndexed { index, leg ->
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    RecommendationLegLine(leg, index + 1)
                }
            }
            // The open button appears only when trustedLink accepts item.link. The same check
            // guards the match-card button.
            if (trustedLink(item.link)) {
                TextButton(onClick = { onOpenLink(item.link) }) { Text("Otvori tiket") }
            }
        } else {
            // expanded is read but never written here, so the caller must toggle it on card taps
            // for this hint and the details to change.
            Text(
                if (expanded.value) {
                    "Dodirni karticu da sakriješ detalje"
                } else {
                    "Dodirni karticu za više detalja"
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (expanded.value) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                if (item.kickoff.isNotBlank()) {
                    Text("Početak: ${item.kickoff}", style = MaterialTheme.typography.bodySmall)
                }
                // On an expanded match card the tipster appears twice: under the title and again
                // here.
                if (item.tipster.isNotBlank()) {
                    Text("Autor: ${item.tipster}", style = MaterialTheme.typography.bodySmall)
                }
                if (trustedLink(item.link)) {
                    TextButton(onClick = { onOpenLink(item.link) }) { Text("Otvori AI tipove") }
                }
            }
        }
    }
}
