/*
 * Renders the body of one recommendation card as a Compose column. It starts with a header showing
 * the match, league, tipster and tip, then a row that pairs the model score and match score with a
 * status badge, and then one of two detail sections. isTicket picks the section: tickets get leg
 * counts, a toggle driven by legsExpanded and the leg list, while single tips get a hint and
 * details driven by expanded. Both states come in from the caller. legsExpanded is flipped here,
 * while expanded is only read. Links reach onOpenLink only when trustedLink accepts them.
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

@Composable
private fun ColumnScope.RecommendationsCardContent(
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
        // With a blank away name only the home name is shown, so the title never ends in a
        // dangling dash.
        Text(
          text = if (item.away.isBlank()) item.home else "${item.home} — ${item.away}",
          fontWeight = FontWeight.Bold,
        )
        if (item.league.isNotBlank()) {
          Text(
            text = item.league,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
        }
        if (item.tipster.isNotBlank()) {
          Text("AI tipster: ${item.tipster}", style = MaterialTheme.typography.bodySmall)
        }
        // Either part may be blank and the two-space separator is kept anyway, so a code-only tip
        // ends with trailing spaces.
        if (item.tipCode.isNotBlank() || item.tipName.isNotBlank()) {
          Text(
            text = "${item.tipCode}  ${item.tipName}",
            style = MaterialTheme.typography.bodyMedium,
          )
        }
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // weight(1f) gives this column all the width the badge leaves, which keeps the badge at
          // the row's end.
          Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
          ) {
            item.score?.let {
              Text(
                "Model: ${"%.1f".format(Locale.US, it)}%",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
              )
            }
            // Only single tips show the half-time and full-time score; ticket cards skip it.
            if (!isTicket) {
              PTMatchScore(item.status, item.htHome, item.htAway, item.ftHome, item.ftAway)
            }
          }
          PTStatusBadge(item.status)
        }
        if (isTicket) {
          Text(
            text = "${item.wonLegs} prošlo · ${item.lostLegs} palo · ${item.voidLegs} poništeno",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
          TextButton({ legsExpanded.value = !legsExpanded.value }) {
            Text(
              if (legsExpanded.value) {
                "Sakrij parove (${item.wonLegs}/${item.legs.size.coerceAtLeast(1)})"
              } else {
                "Prikaži parove (${item.wonLegs}/${item.legs.size.coerceAtLeast(1)})"
              },
            )
          }
          if (legsExpanded.value) {
            if (item.legs.isEmpty()) {
              Text("Parovi još nisu dostupni.", style = MaterialTheme.typography.bodySmall)
            }
            // Every leg, the first included, is preceded by a divider and numbered from 1, because
            // index starts at 0.
            item.legs.forEachIndexed { index, leg ->
              HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant,
              )
              RecommendationLegLine(leg, index + 1)
            }
          }
          // The open button appears only when trustedLink accepts item.link; otherwise the ticket
          // card has no link action.
          if (trustedLink(item.link)) {
            TextButton({ onOpenLink(item.link) }) { Text("Otvori ponudu") }
          }
        } else {
          Text(
            text = if (expanded.value) {
              "Dodirni karticu da sakriješ detalje"
            } else {
              "Dodirni karticu za više detalja"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
          )
          // Nothing in this function writes expanded, so the tap the hint text mentions must
          // toggle it somewhere else.
          if (expanded.value) {
            HorizontalDivider(
              color = MaterialTheme.colorScheme.outlineVariant,
            )
            if (item.kickoff.isNotBlank()) {
              Text("Početak: ${item.kickoff}", style = MaterialTheme.typography.bodySmall)
            }
            if (item.tipster.isNotBlank()) {
              Text("Autor: ${item.tipster}", style = MaterialTheme.typography.bodySmall)
            }
            if (trustedLink(item.link)) {
              TextButton({ onOpenLink(item.link) }) { Text("Otvori tip") }
            }
          }
        }
      }
}
