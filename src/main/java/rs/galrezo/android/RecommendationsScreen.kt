/*
 * Provides category key/label pairs, a host check for links, a compact half-time/full-time score
 * row, and a card that frames a published daily ticket. The card owns the flag for whether the
 * ticket's matches are open and passes both the value and its setter to PublishedTicketCardBody,
 * which draws the content. The flag resets to closed whenever the ticket's id or date changes.
 */
package rs.galrezo.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URI

private val categories = listOf(
    "recommendations" to "Preporuka",
    "favorites" to "Favoriti / velika prolaznost",
    "ai_tips" to "AI tipovi",
    "ai_tickets" to "AI tiketi",
    "highlighted" to "Izdvojeno",
)

// Only plain https links without user info or explicit port to the known hosts are trusted.
private fun trustedLink(url: String): Boolean = runCatching {
    // A malformed string makes the URI constructor throw, and runCatching turns that into false; a
    // port of -1 means the link names no port.
    val uri = URI(url)
    uri.scheme == "https" &&
        uri.userInfo == null &&
        uri.port == -1 &&
        uri.host in listOf("site-one.example", "site-two.example")
}.getOrDefault(false)

@Composable
fun PTMatchScore(
    status: String,
    htHome: Int?,
    htAway: Int?,
    ftHome: Int?,
    ftAway: Int?,
    modifier: Modifier = Modifier
) {
    // Status is lowercased first, so "WON" or "Void" also count as finished.
    val finishedStatuses = listOf("won", "win", "passed", "lost", "loss", "failed", "void", "cancelled", "canceled")
    val isFinished = finishedStatuses.contains(status.lowercase())

    // Both halves must be present: home 1 with away null still shows the dash.
    val htScore = if (htHome != null && htAway != null) "$htHome:$htAway" else "–"
    val ftScore = if (ftHome != null && ftAway != null) "$ftHome:$ftAway" else "–"

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "HT $htScore",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The "FT" or "Rez" prefix depends on status, while colour and weight depend only on
        // whether both full-time numbers exist, since they compare against the dash placeholder.
        Text(
            text = "${if (isFinished) "FT" else "Rez"} $ftScore",
            style = MaterialTheme.typography.labelSmall,
            color = if (ftScore != "–") MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (ftScore != "–") FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

@Composable
private fun PublishedTicketCard(
    ticket: PublishedDailyTicket?,
    day: Int,
    onOpenLink: (String) -> Unit,
) {
    // A null ticket keys the state on (null, null), so switching between null tickets keeps the
    // flag.
    var openMatches by remember(ticket?.id, ticket?.date) { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.28f)),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.38f)),
    ) {
        // Passing this hands the Card's column scope to the body.
        PublishedTicketCardBody(ticket, openMatches, { openMatches = it }, onOpenLink, day = day, column = this)
    }
}
