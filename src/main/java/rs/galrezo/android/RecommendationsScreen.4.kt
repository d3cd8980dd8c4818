/*
 * Shows a signed-in user's daily recommendations: day chips, category cards with item counts, the
 * list for the selected category, and a collapsible, paged history. Buttons only change state
 * values. Three LaunchedEffects watch those values and call RecommendationsApi. One effect clears
 * history when the token changes. One loads history pages, keyed on page and a refresh counter.
 * One loads the feed, keyed on day and a refresh counter. A history page of 0 means nothing has
 * been requested yet.
 */
package rs.galrezo.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.collections.chunked
import kotlin.collections.distinctBy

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
