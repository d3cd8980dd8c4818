/*
 * Appends the next page of saved tickets to remoteHistory. The current list size is sent as the
 * offset, and tickets whose id is already listed are skipped before adding. The has-more flag
 * comes from the page, and the loading and error state are set around the call.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class SavedPageLoad(
    private val token: String,
    private val remoteHistory: SnapshotStateList<RemoteTicket>,
    private val remotePageLoading: MutableState<Boolean>,
    private val remotePageError: MutableState<String>,
    private val remoteHasMore: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        remotePageLoading.value = true
        remotePageError.value = ""
        try {
            // With 20 tickets already held, the offset is 20, so the page continues where the list
            // ends.
            val offset = remoteHistory.size
            val page = AccountApi.savedPage(token, offset)
            // Skip tickets that are already in the list.
            val fresh = page.items.filterNot { ticket ->
                remoteHistory.any { it.id == ticket.id }
            }
            // If the whole page repeats known ids, nothing is added, yet hasMore still updates
            // below.
            remoteHistory.addAll(fresh)
            remoteHasMore.value = page.hasMore
        } catch (e: Exception) {
            // On failure the list and hasMore stay as they were, so the same offset can be
            // requested again.
            remotePageError.value = e.message ?: "Učitavanje nije uspelo."
        } finally {
            remotePageLoading.value = false
        }
    }
}
