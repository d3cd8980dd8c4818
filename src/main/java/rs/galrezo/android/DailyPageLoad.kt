/*
 * Loads the next page of daily tickets into dailyHistory, using the list's current size as the
 * offset. Tickets whose id is already present are dropped, and dailyHasMore takes the page's flag.
 * The loading flag and error text frame the request and reset on every attempt.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class DailyPageLoad(
    private val token: String,
    private val dailyHistory: SnapshotStateList<RemoteDailyTicket>,
    private val dailyPageLoading: MutableState<Boolean>,
    private val dailyPageError: MutableState<String>,
    private val dailyHasMore: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        dailyPageLoading.value = true
        dailyPageError.value = ""
        try {
            // For example, 10 held tickets give an offset of 10, so earlier pages are not fetched
            // again.
            val offset = dailyHistory.size
            val page = AccountApi.dailyPage(token, offset)
            // Skip tickets that are already in the list.
            val fresh = page.items.filterNot { ticket ->
                dailyHistory.any { it.id == ticket.id }
            }
            dailyHistory.addAll(fresh)
            // Set even when every fetched ticket was a duplicate.
            dailyHasMore.value = page.hasMore
        } catch (e: Exception) {
            // Falls back to fixed text when the exception carries no message, and leaves the list
            // untouched.
            dailyPageError.value = e.message ?: "Učitavanje nije uspelo."
        } finally {
            dailyPageLoading.value = false
        }
    }
}
