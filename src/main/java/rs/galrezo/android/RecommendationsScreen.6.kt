/*
 * Adds the recommendations screen's rows to a lazy list, using state holders that the caller owns
 * and passes in. It reads most of them as flags and writes only the history visibility, the page
 * number, the history list and the reload counter. It does no loading itself. The loading, error
 * and has-more flags it shows come from whoever updates those states. The daily ticket and history
 * rows appear only in the "recommendations" section. The recommendation cards follow in every
 * section.
 */
package rs.galrezo.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/*
 * Builds the lazy list body of the recommendations screen: the published daily
 * ticket entry, the daily history section with its toggle, and the list of
 * recommendation items.
 */
private fun LazyListScope.recommendationsList(
    recommendations: List<RecommendationItem>,
    sectionState: MutableState<String>,
    publishedDailyTicketState: MutableState<RecommendationFeed?>,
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
    val publishedDailyTicket by publishedDailyTicketState
    var showDailyHistory by showDailyHistoryState
    var dailyHistoryPage by dailyHistoryPageState
    var dailyHistory by dailyHistoryState
    var dailyHistoryReloadRequest by dailyHistoryReloadState
    val dailyHistoryLoading by dailyHistoryLoadingState
    val dailyHistoryError by dailyHistoryErrorState
    val dailyHistoryHasMore by dailyHistoryHasMoreState
    val loading by loadingState
    val error by errorState

                        // The row key includes the ticket date, so a newly published ticket with a
                        // different date gets a new row instead of reusing the old one. Inside the
                        // lambda the value is read again with ?.let, because a delegated property
                        // cannot be smart-cast. If it has become null, nothing is drawn.
                        if (section == "recommendations" && publishedDailyTicket != null) {
                            item("published-daily-${publishedDailyTicket?.date}") {
                                publishedDailyTicket?.let {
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
