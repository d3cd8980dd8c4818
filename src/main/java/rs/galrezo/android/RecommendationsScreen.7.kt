/*
 * Renders the recommendations list's published daily-ticket item and a colour-coded status badge,
 * plus small helpers that read or write Compose state holders. The list item reads the current
 * feed and selected index from state and passes the feed's daily ticket, or null when there is no
 * feed, to PublishedTicketCard with the click callback. The badge maps a status string to one of
 * four labels and colour pairs, and uses lighter text on darker fills when the theme background is
 * dark.
 */
package rs.galrezo.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

// Published daily ticket shown as an item of the recommendations list.
@Composable
private fun LazyItemScope.PublishedTicketItem(
    feedState: MutableState<RecommendationFeed?>,
    indexState: MutableIntState,
    onTicketClick: (String) -> Unit,
) {
    // Reading both states here subscribes this item, so replacing the feed or changing the index
    // recomposes it.
    PublishedTicketCard(readFeedState(feedState)?.dailyTicket, readIntState(indexState), onTicketClick)
}

@Composable
internal fun PTStatusBadge(status: String) {
    // A dark background gets light text on a dark tint.
    val liquidGlass = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Locale.ROOT keeps matching independent of the device language; under a Turkish locale
    // "FAILED" would otherwise lowercase with a dotless i and miss the "failed" case.
    val normalized = status.lowercase(Locale.ROOT)
    // Any unlisted status, including an empty string, falls through to the pending label.
    val label = when (normalized) {
        "win", "won", "passed" -> "PROŠAO"
        "loss", "lost", "failed" -> "PAO"
        "void", "cancelled", "canceled" -> "PONIŠTENO"
        else -> "NA ČEKANJU"
    }
    // The text colour and background whens must list the same status groups as the label when, or
    // a badge would pair one label with another status's colours.
    val color = when (normalized) {
        "win", "won", "passed" -> if (liquidGlass) Color(0xFF6DE8AD) else Color(0xFF096B43)
        "loss", "lost", "failed" -> if (liquidGlass) Color(0xFFFFA5A5) else Color(0xFFAD2737)
        "void", "cancelled", "canceled" -> if (liquidGlass) Color(0xFFCBD5E1) else Color(0xFF4B5563)
        else -> if (liquidGlass) Color(0xFFFFDB80) else Color(0xFF925700)
    }
    Text(
        label,
        modifier = Modifier
            .background(
                when (normalized) {
                    "win", "won", "passed" -> if (liquidGlass) Color(0xFF16402F) else Color(0xFFE5F5E9)
                    "loss", "lost", "failed" -> if (liquidGlass) Color(0xFF4A2329) else Color(0xFFFCE9EA)
                    "void", "cancelled", "canceled" -> if (liquidGlass) Color(0xFF293540) else Color(0xFFE9EDF1)
                    else -> if (liquidGlass) Color(0xFF463819) else Color(0xFFFFF0CB)
                },
                RoundedCornerShape(6.dp)
            )
            .padding(horizontal = 7.dp, vertical = 4.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold
    )
}

/**
 * These wrappers only get or assign the holder's value; a write recomposes every composable that
 * read it.
 */
private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun readFeedState(state: MutableState<RecommendationFeed?>): RecommendationFeed? = state.value

private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeStringState(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setTicketListState(state: MutableState<List<PublishedDailyTicket>>, value: List<PublishedDailyTicket>) {
    state.value = value
}

private fun setFeedState(state: MutableState<RecommendationFeed?>, value: RecommendationFeed?) {
    state.value = value
}

private fun setStringState(state: MutableState<String?>, value: String?) {
    state.value = value
}
