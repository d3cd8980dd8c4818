/*
 * Loads the next page of saved tickets into a shared Compose list, uses the list's current size as
 * the paging offset, and records whether the server reports more pages.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun loadRemoteHistoryPage(
    token: String,
    remoteHistory: SnapshotStateList<RemoteTicket>,
    remotePageLoading: MutableState<Boolean>,
    remotePageError: MutableState<String>,
    remoteHasMore: MutableState<Boolean>
) {
    remotePageLoading.value = true
    remotePageError.value = ""
    try {
        // The offset is the count of tickets already held, so with 20 tickets loaded the request
        // asks for items starting at 20.
        val page = AccountApi.savedPage(token, remoteHistory.size)
        // Append only tickets not already in the list
        remoteHistory.addAll(page.items.filter { incoming -> remoteHistory.none { it.id == incoming.id } })
        // On failure this line is skipped, so the old flag stays.
        remoteHasMore.value = page.hasMore
    } catch (e: Exception) {
        remotePageError.value = e.message ?: "Učitavanje nije uspelo."
    } finally {
        remotePageLoading.value = false
    }
}
