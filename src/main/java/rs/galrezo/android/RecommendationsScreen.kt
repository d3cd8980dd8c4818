/*
 * Provides category key/label pairs, a host check for links, a compact half-time/full-time score
 * row, and a card that frames a published daily ticket. The card owns the flag for whether the
 * ticket's matches are open and passes both the value and its setter to PublishedTicketCardBody,
 * which draws the content. The flag resets to closed whenever the ticket's id or date changes.
 */
package rs.galrezo.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.net.URI
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

private val categories = listOf(
    "recommendations" to "Preporuka",
    "favorites" to "Favoriti / velika prolaznost",
    "ai_tips" to "AI tipovi",
    "ai_tickets" to "AI tiketi",
    "highlighted" to "Izdvojeno",
)

// Only plain https links without user info or explicit port to the known hosts are trusted.
internal fun trustedLink(url: String): Boolean = runCatching {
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

/*
 * Renders a published daily ticket as a tappable history card listing its recommended legs.
 * HistoryTicketCard groups the ticket's legs into three fixed market sections and hands each leg
 * to RecommendationLegLine, which shows the match, the market, the live score, the model
 * percentage and the status. Tapping the card toggles a local expanded flag that reveals a button
 * passing the bookmaker link text to the caller's onOpenLink callback.
 */
@Composable
internal fun RecommendationLegLine(leg: RecommendationLeg, index: Int) {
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
internal fun HistoryTicketCard(ticket: PublishedDailyTicket, onOpenLink: (String) -> Unit) {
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

/*
 * Renders a published ticket as the body of a history card inside a column scope. It shows a
 * header row with the heading, title and status badge, then a summary row with the leg count and
 * the optional model estimate and total odds, then a toggle label. The expanded flag comes from
 * the caller's MutableState, which this code reads but never writes, so whatever flips that state
 * controls whether the leg list and link button appear.
 */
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

/*
 * Shows a signed-in user's daily recommendations: day chips, category cards with item counts, the
 * list for the selected category, and a collapsible, paged history. Buttons only change state
 * values. Three LaunchedEffects watch those values and call RecommendationsApi. One effect clears
 * history when the token changes. One loads history pages, keyed on page and a refresh counter.
 * One loads the feed, keyed on day and a refresh counter. A history page of 0 means nothing has
 * been requested yet.
 */
@Composable
fun RecommendationsScreen(
    token: String?,
    onLogin: () -> Unit,
    onOpenLink: (String) -> Unit,
) {
    // 0 means today and 1 means tomorrow; the value is passed straight to RecommendationsApi.load
    // as the day.
    var day by remember { mutableIntStateOf(0) }
    // categories holds (name, title) pairs and must not be empty, because first() throws on an
    // empty list.
    var selectedCategory by remember { mutableStateOf(categories.first().first) }
    // Has no meaning beyond re-keying the feed effect: each increment reloads the same day.
    var refreshCount by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var feed by remember { mutableStateOf<RecommendationFeed?>(null) }
    var historyOpened by remember { mutableStateOf(false) }
    // Page 0 makes the history effect return early, and page 1 replaces the list rather than
    // appending to it.
    var historyPage by remember { mutableIntStateOf(0) }
    // Re-keys the history effect so that the current page is fetched again without changing
    // historyPage.
    var historyRefresh by remember { mutableIntStateOf(0) }
    var historyItems by remember { mutableStateOf<List<PublishedDailyTicket>>(emptyList()) }
    var historyHasMore by remember { mutableStateOf(false) }
    var historyLoading by remember { mutableStateOf(false) }
    var historyError by remember { mutableStateOf("") }

    // Runs on first composition and on every token change, so a different account never sees the
    // previous history. Resetting historyPage to 0 also makes the restarted history effect skip
    // loading.
    LaunchedEffect(token) {
        historyOpened = false
        historyPage = 0
        historyRefresh = 0
        historyItems = emptyList()
        historyHasMore = false
        historyError = ""
        historyLoading = false
    }

    // A change to any key cancels the running call and starts a new one.
    LaunchedEffect(token, historyPage, historyRefresh) {
        if (token.isNullOrBlank() || historyPage == 0) return@LaunchedEffect
        historyLoading = true
        historyError = ""
        try {
            val loaded = RecommendationsApi.history(token, historyPage)
            // Page 1 replaces the list, and later pages append to it. Deduplicating by the (id,
            // date) pair means a ticket returned by both page 2 and page 3 appears once. This
            // matters because the history list uses id:date as its item key, and keys must be
            // unique.
            historyItems = if (historyPage == 1) loaded.tickets else (historyItems + loaded.tickets).distinctBy { it.id to it.date }
            historyHasMore = loaded.hasMore
        } catch (e: Exception) {
            // Used when the exception carries no message.
            historyError = e.message ?: "Istorija nije dostupna."
        } finally {
            historyLoading = false
        }
    }

    // A null or blank token clears the feed and any error instead of calling the API.
    LaunchedEffect(token, day, refreshCount) {
        if (token.isNullOrBlank()) {
            feed = null
            error = ""
            loading = false
            return@LaunchedEffect
        }
        loading = true
        error = ""
        try {
            feed = RecommendationsApi.load(token, day)
        } catch (e: Exception) {
            // Clearing the feed on failure makes the counts drop to 0 and the list empty, so data
            // from the other day is not left on screen.
            feed = null
            error = e.message ?: "Neuspešno učitavanje."
        } finally {
            loading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Preporuke", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Podaci FudbalStatistika.rs · statističke procene nisu garancija", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Only null is checked here; return@Column skips every control below the login prompt.
        if (token == null) {
            Text("Prijavi se na zajednički nalog kako bi koristio preporuke.")
            Button(onClick = onLogin, modifier = Modifier.fillMaxWidth()) { loginButtonLabel() }
            return@Column
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(selected = day == 0, onClick = { day = 0 }, label = { label("Danas") })
            FilterChip(selected = day == 1, onClick = { day = 1 }, label = { label("Sutra") })
            Spacer(Modifier.weight(1f))
            // Disabled during a load, so a reload can only be started once the current one has
            // finished.
            TextButton(onClick = { refreshCount += 1 }, enabled = !loading) { label("Osveži") }
        }

        // Lays out two categories per row; five categories give rows of 2, 2 and 1.
        categories.chunked(2).forEach { rowCategories ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowCategories.forEach { (name, title) ->
                    val selected = selectedCategory == name
                    // Falls back to 0 when there is no feed yet or the feed has no group for this
                    // category.
                    val count = feed?.groups?.get(name)?.size ?: 0
                    Card(
                        onClick = { selectedCategory = name },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 56.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface,
                        ),
                        border = BorderStroke(
                            if (selected) 2.dp else 1.dp,
                            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                        ),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                            verticalArrangement = Arrangement.spacedBy(1.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                title,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                if (loading) "..." else count.toString(),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
                // For a lone card, a spacer with the same weight keeps it at half width, matching
                // the cards above.
                if (rowCategories.size < 2) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }

        if (loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error)
        }

        // Empty when the feed is null or has no group for the selected key.
        val items = feed?.groups?.get(selectedCategory).orEmpty()

        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            // The message is suppressed while loading so it does not flash before data arrives.
            if (items.isEmpty() && !loading) {
                item { Text("Nema predloga za izabrani raspored.") }
            }
            // Keyed by id, so ids must be unique within one group.
            items(items, key = { it.id }) { item ->
                RecommendationCard(
                    item = item,
                    status = currentRecommendationStatus(item, feed),
                    liveItem = currentRecommendationItem(item, feed),
                    onOpenLink = onOpenLink,
                )
            }
            item { Spacer(Modifier.height(6.dp)) }
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Istorija ličnih predloga", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // If history is open and a page has been loaded, this reloads the current
                        // page. Otherwise it opens history and sets page 1. If the page was
                        // already 1, the keys do not change and nothing is fetched. If the page
                        // was 3, it becomes 1 and the list is replaced.
                        TextButton(onClick = {
                            if (historyOpened && historyPage > 0) {
                                historyRefresh += 1
                            } else {
                                historyOpened = true
                                historyPage = 1
                            }
                        }, enabled = !historyLoading) {
                            label("Osveži")
                        }
                        // Only toggles visibility and leaves historyPage alone, so fetching starts
                        // solely from the Osveži button or load-more.
                        TextButton(onClick = { historyOpened = !historyOpened }) {
                            label(if (historyOpened) "Sakrij" else "Prikaži")
                        }
                    }
                }
            }
            if (historyOpened) {
                item {
                    when {
                        // The progress bar appears only while nothing is loaded; during later page
                        // loads the existing items stay visible.
                        historyLoading && historyItems.isEmpty() ->
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        // An error takes precedence over the empty-history text.
                        historyError.isNotBlank() -> Text(historyError, color = MaterialTheme.colorScheme.error)
                        historyItems.isEmpty() -> Text("Još nemaš sačuvanih predloga za ove dane.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // This key matches the (id, date) deduplication above.
                items(historyItems, key = { "${it.id}:${it.date}" }) { item ->
                    PublishedDailyTicketCard(item = item, onOpenLink = onOpenLink)
                }
                // historyHasMore reflects the most recently loaded page.
                if (historyHasMore && historyItems.isNotEmpty()) {
                    item {
                        TextButton(
                            onClick = { historyPage += 1 },
                            enabled = !historyLoading,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            label("Učitaj novije")
                        }
                    }
                }
            }
        }
    }
}

/*
 * Small private helpers read or write the recommendations screen's Compose state holders, one per
 * state of the screen, and one composable draws a clickable card for a single category with its
 * count. Each reader returns the holder's current value, so calling it during composition makes
 * the calling scope recompose when that holder changes. Each writer assigns a new value, which
 * triggers that recomposition. The card reads the loading flag through one of these readers and
 * routes taps through writeSelectedCategory together with the shared selected-category state.
 */
/**
 * Reads intValue, the unboxed accessor of MutableIntState, so the Int comes back without boxing.
 */
private fun readDay(state: MutableIntState): Int{
    return state.intValue
}
private fun readSelectedCategory(state: MutableState<String>): String{
    return state.value
}
private fun readRefreshCount(state: MutableIntState): Int{
    return state.intValue
}
/**
 * The card below hides its count text while this is true.
 */
private fun readLoading(state: MutableState<Boolean>): Boolean{
    return state.value
}
private fun writeLoading(state: MutableState<Boolean>, value: Boolean): Unit{
    state.value = value
}
private fun readError(state: MutableState<String>): String{
    return state.value
}
private fun readFeed(state: MutableState<RecommendationFeed>): RecommendationFeed{
    return state.value
}
private fun readHistoryOpened(state: MutableState<Boolean>): Boolean{
    return state.value
}
private fun writeHistoryOpened(state: MutableState<Boolean>, value: Boolean): Unit{
    state.value = value
}
private fun readHistoryPage(state: MutableIntState): Int{
    return state.intValue
}
private fun readHistoryRefresh(state: MutableIntState): Int{
    return state.intValue
}
private fun readHistoryItems(state: MutableState<List<PublishedDailyTicket>>): List<PublishedDailyTicket>{
    return state.value
}
private fun readHistoryHasMore(state: MutableState<Boolean>): Boolean{
    return state.value
}
private fun writeHistoryHasMore(state: MutableState<Boolean>, value: Boolean): Unit{
    state.value = value
}
private fun readHistoryLoading(state: MutableState<Boolean>): Boolean{
    return state.value
}
private fun writeHistoryLoading(state: MutableState<Boolean>, value: Boolean): Unit{
    state.value = value
}
private fun readHistoryError(state: MutableState<String>): String{
    return state.value
}
/**
 * Renders one category row. selected changes only the styling (bold name, primary-coloured count),
 * while loadingState decides whether the count appears at all.
 */
@Composable
private fun CategoryCard(category: String, count: Int, selected: Boolean, selectedCategoryState: MutableState<String>, loadingState: MutableState<Boolean>): Unit{
    // Every card passes the same selectedCategoryState, so a tap on any card goes through one
    // shared holder along with that card's category.
    Card(
        onClick = { writeSelectedCategory(selectedCategoryState, category) }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 9.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all width left after the count, so a long name wraps to
            // two lines and is then ellipsized instead of pushing the count off the row.
            Text(
                modifier = Modifier.weight(1f),
                text = category,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
            )
            // The count is shown only while nothing is loading
            if (!readLoading(loadingState)) {
                Text(
                    text = count.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (selected) {
                        // Selected cards tint the count with the primary colour and others use
                        // onSurfaceVariant, matching the bold or medium switch on the name.
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
        }
    }
}

/*
 * Adds the recommendations screen's rows to a lazy list, using state holders that the caller owns
 * and passes in. It reads most of them as flags and writes only the history visibility, the page
 * number, the history list and the reload counter. It does no loading itself. The loading, error
 * and has-more flags it shows come from whoever updates those states. The daily ticket and history
 * rows appear only in the "recommendations" section. The recommendation cards follow in every
 * section.
 */
/*
 * Builds the lazy list body of the recommendations screen: the published daily
 * ticket entry, the daily history section with its toggle, and the list of
 * recommendation items.
 */
private fun LazyListScope.recommendationsList(
    recommendations: List<RecommendationItem>,
    sectionState: MutableState<String>,
    feedState: MutableState<RecommendationFeed?>,
    onOpenPublishedDailyTicket: (PublishedDailyTicket) -> Unit,
    showDailyHistoryState: MutableState<Boolean>,
    dailyHistoryPageState: MutableIntState,
    dailyHistoryState: MutableState<List<PublishedDailyTicket>>,
    dailyHistoryReloadState: MutableIntState,
    dailyHistoryLoadingState: MutableState<Boolean>,
    dailyHistoryErrorState: MutableState<String>,
    dailyHistoryHasMoreState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    // These are property delegates, so nothing is cached here. Every read goes to the state's
    // current value, and every assignment to a var writes straight into the caller's state object.
    val section by sectionState
    val feed by feedState
    var showDailyHistory by showDailyHistoryState
    var dailyHistoryPage by dailyHistoryPageState
    var dailyHistory by dailyHistoryState
    var dailyHistoryReloadRequest by dailyHistoryReloadState
    val dailyHistoryLoading by dailyHistoryLoadingState
    val dailyHistoryError by dailyHistoryErrorState
    val dailyHistoryHasMore by dailyHistoryHasMoreState
    val loading by loadingState
    val error by errorState

                        // The row key includes the feed's date, so a ticket published for a
                        // different date gets a new row instead of reusing the old one. Inside the
                        // lambda the value is read again with ?.let, because a delegated property
                        // cannot be smart-cast. If it has become null, nothing is drawn.
                        if (section == "recommendations" && feed != null) {
                            item("published-daily-${feed?.date}") {
                                feed?.dailyTicket?.let {
                                    PublishedDailyTicketCard(
                                        ticket = it,
                                        onOpenTicket = onOpenPublishedDailyTicket,
                                    )
                                }
                            }
                        }
                        // The history header is added whenever the section matches, even when no
                        // published ticket exists.
                        if (section == "recommendations") {
                            item("daily-history-header") {
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(14.dp),
                                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                                ) {
                                    Column(
                                        modifier = Modifier.padding(14.dp),
                                        verticalArrangement = Arrangement.spacedBy(7.dp),
                                    ) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(
                                                    text = "Istorija tiketa dana",
                                                    style = MaterialTheme.typography.titleMedium,
                                                    fontWeight = FontWeight.Bold,
                                                )
                                                Text(
                                                    text = "Ranije objavljeni zajednički tiketi",
                                                    style = MaterialTheme.typography.bodySmall,
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                )
                                            }
                                            // The toggle flips visibility. On the first opening it
                                            // moves the page from 0 to 1, so page 0 means the
                                            // history was never opened. Hiding and showing again
                                            // keeps the current page and list. For example, page 3
                                            // stays 3.
                                            TextButton(
                                                onClick = {
                                                    showDailyHistory = !showDailyHistory
                                                    if (showDailyHistory && dailyHistoryPage == 0) {
                                                        dailyHistoryPage = 1
                                                    }
                                                }
                                            ) {
                                                Text(if (showDailyHistory) "Sakrij" else "Prikaži")
                                            }
                                        }
                                        // Refresh is offered only while the history is visible and
                                        // non-empty. It clears the list, resets the page to 1 and
                                        // bumps the reload counter. The bump is needed because the
                                        // page is often already 1, and writing 1 again would not
                                        // change that state. The counter gets a new value on every
                                        // press.
                                        if (showDailyHistory && dailyHistory.isNotEmpty()) {
                                            TextButton(
                                                onClick = {
                                                    dailyHistory = emptyList()
                                                    dailyHistoryPage = 1
                                                    dailyHistoryReloadRequest++
                                                },
                                                enabled = !dailyHistoryLoading,
                                            ) {
                                                Text("Osveži")
                                            }
                                        }
                                    }
                                }
                            }
                            if (showDailyHistory) {
                                // Each key joins the date and id, so two tickets on the same date
                                // still get distinct keys. A repeated key in one lazy list makes
                                // Compose throw.
                                items(
                                    dailyHistory,
                                    key = { "daily-history-${it.date}-${it.id}" },
                                ) { ticket ->
                                    PublishedDailyTicketCard(
                                        ticket = ticket,
                                        onOpenTicket = onOpenPublishedDailyTicket,
                                    )
                                }
                                // The footer sits after the history rows and is rebuilt from the
                                // loading, error, empty and has-more flags on every change.
                                item("daily-history-footer") {
                                    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                                        // The progress bar appears under any rows already loaded,
                                        // so earlier pages stay visible while another loads.
                                        if (dailyHistoryLoading) {
                                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                                        }
                                        // An error takes precedence over the empty message. Retry
                                        // bumps only the reload counter and leaves the page and
                                        // list as they are. It stays disabled while a load is
                                        // running.
                                        if (dailyHistoryError.isNotBlank()) {
                                            Text(
                                                text = dailyHistoryError,
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.error,
                                            )
                                            OutlinedButton(
                                                onClick = { dailyHistoryReloadRequest++ },
                                                modifier = Modifier.fillMaxWidth(),
                                                enabled = !dailyHistoryLoading,
                                            ) {
                                                Text("Pokušaj ponovo")
                                            }
                                        } else if (!dailyHistoryLoading && dailyHistory.isEmpty()) {
                                            Text(
                                                text = "Još nema objavljenih tiketa u istoriji.",
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            )
                                        }
                                        // Load more is hidden while loading or after an error, so
                                        // it cannot be pressed twice for one page. It only
                                        // increments the page, for example from 2 to 3, and does
                                        // not clear the list.
                                        if (dailyHistoryHasMore && !dailyHistoryLoading && dailyHistoryError.isBlank()) {
                                            OutlinedButton(
                                                onClick = { dailyHistoryPage++ },
                                                modifier = Modifier.fillMaxWidth(),
                                            ) {
                                                Text("Prikaži još")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The placeholder is shown only when loading has finished without an error
                        // and returned nothing. During loading or after an error, no empty text is
                        // shown here.
                        if (!loading && error.isBlank() && recommendations.isEmpty()) {
                            item("empty") { Text("Trenutno nema preporuka za tvoj budžet i profil.") }
                        }
                        // Keys join the section, id, home and tipCode, so the same item in
                        // different sections gets different keys. Rows are built by index into the
                        // current list, so each row reads the item at its position when it
                        // composes.
                        items(
                            count = recommendations.size,
                            key = { index ->
                                val item = recommendations[index]
                                "$section-${item.id}-${item.home}-${item.tipCode}"
                            }
                        ) { index ->
                            RecommendationCard(recommendations[index])
                        }
}

/*
 * Renders the recommendations list's published daily-ticket item and a colour-coded status badge,
 * plus small helpers that read or write Compose state holders. The list item reads the current
 * feed and selected index from state and passes the feed's daily ticket, or null when there is no
 * feed, to PublishedTicketCard with the click callback. The badge maps a status string to one of
 * four labels and colour pairs, and uses lighter text on darker fills when the theme background is
 * dark.
 */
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
    val darkBackground = MaterialTheme.colorScheme.background.luminance() < 0.5f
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
        "win", "won", "passed" -> if (darkBackground) Color(0xFF6DE8AD) else Color(0xFF096B43)
        "loss", "lost", "failed" -> if (darkBackground) Color(0xFFFFA5A5) else Color(0xFFAD2737)
        "void", "cancelled", "canceled" -> if (darkBackground) Color(0xFFCBD5E1) else Color(0xFF4B5563)
        else -> if (darkBackground) Color(0xFFFFDB80) else Color(0xFF925700)
    }
    Text(
        label,
        modifier = Modifier
            .background(
                when (normalized) {
                    "win", "won", "passed" -> if (darkBackground) Color(0xFF16402F) else Color(0xFFE5F5E9)
                    "loss", "lost", "failed" -> if (darkBackground) Color(0xFF4A2329) else Color(0xFFFCE9EA)
                    "void", "cancelled", "canceled" -> if (darkBackground) Color(0xFF293540) else Color(0xFFE9EDF1)
                    else -> if (darkBackground) Color(0xFF463819) else Color(0xFFFFF0CB)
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

/*
 * The rest of the screen's parts: labels, the recommendation and published ticket cards, and the
 * market and bookmaker texts of the history cards.
 */
@Composable
private fun RowScope.loginButtonLabel() =
    RecommendationsScreenLabels.getOpenAccountLabel().unchecked<@Composable RowScope.() -> Unit>()()

@Composable
private fun label(text: String) = Text(text)

private fun writeSelectedCategory(state: MutableState<String>, value: String) {
    state.value = value
}

/** The item as the current feed holds it (same id), so its status and scores are the latest. */
private fun currentRecommendationItem(item: RecommendationItem, feed: RecommendationFeed?): RecommendationItem =
    feed?.groups?.values?.flatten()?.firstOrNull { it.id == item.id } ?: item

private fun currentRecommendationStatus(item: RecommendationItem, feed: RecommendationFeed?): String =
    currentRecommendationItem(item, feed).status

@Composable
private fun RecommendationCard(
    item: RecommendationItem,
    status: String = item.status,
    liveItem: RecommendationItem = item,
    onOpenLink: (String) -> Unit = {},
) {
    val legsExpanded = remember(item.id) { mutableStateOf(false) }
    val expanded = remember(item.id) { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        onClick = { if (liveItem.legs.isNotEmpty()) legsExpanded.value = !legsExpanded.value else expanded.value = !expanded.value },
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        RecommendationCardContent(liveItem.copy(status = status), liveItem.legs.isNotEmpty(), legsExpanded, onOpenLink, expanded)
    }
}

/** A published daily ticket; the ticket/onOpenTicket form hands the whole ticket to the caller. */
@Composable
private fun PublishedDailyTicketCard(
    item: PublishedDailyTicket? = null,
    onOpenLink: (String) -> Unit = {},
    ticket: PublishedDailyTicket? = null,
    onOpenTicket: ((PublishedDailyTicket) -> Unit)? = null,
) {
    val shown = item ?: ticket ?: return
    val expanded = remember(shown.id, shown.date) { mutableStateOf(false) }
    Card(
        onClick = { expanded.value = !expanded.value },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        HistoryTicketContent(shown, { link -> onOpenTicket?.invoke(shown) ?: onOpenLink(link) }, shown.date, expanded)
    }
}

@Composable
private fun PublishedTicketCardBody(
    ticket: PublishedDailyTicket?,
    openMatches: Boolean,
    onOpenMatches: (Boolean) -> Unit,
    onOpenLink: (String) -> Unit,
    day: Int,
    column: ColumnScope,
) = with(column) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (day == 0) "Tiket dana" else "Tiket za sutra", fontWeight = FontWeight.Bold)
        if (ticket == null) {
            Text("Zvanični dnevni tiket još nije objavljen.", style = MaterialTheme.typography.bodySmall)
            return@Column
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${ticket.legs.size} para · kvota ${ticketOddsText(ticket.totalOdds)}", Modifier.weight(1f))
            PTStatusBadge(ticket.status)
        }
        TextButton(onClick = { onOpenMatches(!openMatches) }) { Text(if (openMatches) "Sakrij parove" else "Prikaži parove") }
        if (openMatches) ticket.legs.forEachIndexed { index, leg -> RecommendationLegLine(leg, index + 1) }
        if (trustedLink(ticket.link)) TextButton(onClick = { onOpenLink(ticket.link) }) { Text("Otvori zvanični tiket") }
    }
}

/** Body of a RecommendationItemRow card: the match and tip, the legs of a ticket, and its link. */
@Composable
internal fun recommendationItemBody(
    item: RecommendationItem,
    isAiTickets: Boolean,
    legsExpanded: Boolean,
    expanded: Boolean,
    onOpenLink: (String) -> Unit,
    onExpandedToggle: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(if (item.away.isBlank()) item.home else "${item.home} — ${item.away}", fontWeight = FontWeight.Bold)
        Text(listOf(item.tipCode, item.tipName).filter { it.isNotBlank() }.distinct().joinToString(" · "))
        PTStatusBadge(item.status)
        if (isAiTickets && legsExpanded) item.legs.forEachIndexed { index, leg -> RecommendationLegLine(leg, index + 1) }
        TextButton(onClick = onExpandedToggle) { Text(if (expanded) "Sakrij" else "Detalji") }
        if (expanded && trustedLink(item.link)) TextButton(onClick = { onOpenLink(item.link) }) { Text("Otvori na sajtu") }
    }
}

private fun ticketOddsText(odds: Double?): String = odds?.let { String.format(Locale.US, "%.2f", it) } ?: "–"

/** Groups a leg's tip under 1X2, BOTH_TEAMS_TO_SCORE or OVER_UNDER; other tips keep their own code. */
private fun recommendationMarketCode(leg: RecommendationLeg): String {
    val code = leg.tipCode.uppercase(Locale.ROOT).replace(" ", "")
    return when {
        code in setOf("1", "X", "2", "1X", "X2", "12") -> "1X2"
        code in setOf("GG", "NG", "BTTS", "GG3+") -> "BOTH_TEAMS_TO_SCORE"
        code.matches(Regex("(UG|OVER|UNDER)?[0-9.]+[+-]?|[0-9]-[0-9]|(UG)?[0-9]+-[0-9]+")) -> "OVER_UNDER"
        else -> code
    }
}

private fun ticketMarketTitle(marketCode: String, legs: List<RecommendationLeg>): String = if (legs.isEmpty()) "" else when (marketCode) {
    "1X2" -> "Konačan ishod"
    "BOTH_TEAMS_TO_SCORE" -> "Oba tima daju gol"
    else -> "Ukupno golova"
}

/** The bookmaker of a published ticket is the host of its link. */
private val PublishedDailyTicket.bookmakerCode: String
    get() = runCatching { URI(link).host.orEmpty() }.getOrDefault("")

private fun recommendationLinkText(bookmakerCode: String): String = if (bookmakerCode.isBlank()) "" else "https://$bookmakerCode/"

private fun bookmakerTitle(bookmakerCode: String): String =
    bookmakerCode.substringBefore('.').replace('-', ' ').replaceFirstChar { it.uppercase() }.ifBlank { "Kladionica" }
