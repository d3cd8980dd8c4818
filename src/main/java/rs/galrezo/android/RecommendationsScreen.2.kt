/*
 * Renders a published daily ticket as a tappable history card listing its recommended legs.
 * HistoryTicketCard groups the ticket's legs into three fixed market sections and hands each leg
 * to RecommendationLegLine, which shows the match, the market, the live score, the model
 * percentage and the status. Tapping the card toggles a local expanded flag that reveals a button
 * passing the bookmaker link text to the caller's onOpenLink callback.
 */
package rs.galrezo.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun RecommendationLegLine(leg: RecommendationLeg, index: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(
            text = "$index. ${leg.home} — ${leg.away}",
            fontWeight = FontWeight.SemiBold
        )

        val marketCode = leg.tipCode
        val marketName = leg.tipName
        // Blank parts are dropped and identical ones collapsed, so a code equal to its name prints
        // once, and if both are blank the line is empty.
        val marketText = listOf(marketCode, marketName)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" · ")

        Text(text = marketText, style = MaterialTheme.typography.bodySmall)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives this column all the width the badge doesn't take, keeping the badge
            // at the row's right end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                PTMatchScore(
                    status = leg.status,
                    htHome = leg.htHome,
                    htAway = leg.htAway,
                    ftHome = leg.ftHome,
                    ftAway = leg.ftAway
                )

                // Shown only when the leg has a model score. Locale.US forces a dot separator on
                // every device, so 57.0 prints "Model: 57.0%" and 63.456 prints "Model: 63.5%".
                leg.score?.let {
                    Text(
                        text = "Model: ${"%.1f".format(Locale.US, it)}%",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            PTStatusBadge(leg.status)
        }

        // The league line is omitted rather than left as an empty row.
        if (leg.league.isNotBlank()) {
            Text(
                text = leg.league,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

@Composable
private fun HistoryTicketCard(ticket: PublishedDailyTicket, onOpenLink: (String) -> Unit) {
    // Keyed on id and date, so the card collapses again when it is reused for a different ticket.
    var expanded by remember(ticket.id, ticket.date) { mutableStateOf(false) }
    // Falls back to the raw date when it isn't an ISO date
    val formattedDate = remember(ticket.date) {
        runCatching {
            // A yyyy-MM-dd value becomes day.month.year with a trailing dot. Any parse failure
            // keeps ticket.date unchanged.
            LocalDate.parse(ticket.date).format(DateTimeFormatter.ofPattern("dd.MM.yyyy."))
        }.getOrDefault(ticket.date)
    }

    Card(
        onClick = { expanded = !expanded },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = formattedDate,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = "Kofeta ${ticketOddsText(ticket.totalOdds)}",
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                PTStatusBadge(ticket.status)
            }

            // Sections always appear in this order. A leg whose recommendationMarketCode matches
            // none of these three codes is not rendered anywhere on the card.
            listOf("1X2", "BOTH_TEAMS_TO_SCORE", "OVER_UNDER").forEach { marketCode ->
                val legs = ticket.legs.filter { recommendationMarketCode(it) == marketCode }
                // The title is drawn only when ticketMarketTitle returns non-blank text, which it
                // can be asked for even when the group has no legs.
                ticketMarketTitle(marketCode, legs).takeIf { it.isNotBlank() }?.let { title ->
                    Text(
                        text = title,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
                // Numbering restarts at 1 in each market section.
                legs.forEachIndexed { index, leg ->
                    RecommendationLegLine(leg = leg, index = index + 1)
                }
            }

            if (expanded) {
                HorizontalDivider()

                // The button label comes from bookmakerTitle, but the value sent to onOpenLink
                // comes from recommendationLinkText, both using the same bookmaker code.
                OutlinedButton(
                    onClick = { onOpenLink(recommendationLinkText(ticket.bookmakerCode)) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Has no content description because the button's text label already names the
                    // action.
                    Icon(
                        imageVector = Icons.Default.OpenInNew,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    // Limited to one line and ellipsized, so a long bookmaker title can't make the
                    // button taller.
                    Text(
                        text = "${bookmakerTitle(ticket.bookmakerCode)} link",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
