/*
 * Appends the next page of saved tickets to Compose state, clearing the previous error first and
 * resetting the loading flag in the finally block on success or failure.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun loadSavedPage(
    token: String,
    remoteHistory: SnapshotStateList<RemoteTicket>,
    remotePageLoading: MutableState<Boolean>,
    remotePageError: MutableState<String>,
    remoteHasMore: MutableState<Boolean>
) {
    remotePageLoading.value = true
    remotePageError.value = ""
    try {
        val page = AccountApi.savedPage(token, remoteHistory.size)
        // Items whose id is already in the list are dropped, so overlapping pages add no
        // duplicates.
        remoteHistory.addAll(page.items.filter { fresh -> remoteHistory.none { it.id == fresh.id } })
        remoteHasMore.value = page.hasMore
    } catch (e: Exception) {
        remotePageError.value = e.message ?: "Učitavanje nije uspelo."
    } finally {
        remotePageLoading.value = false
    }
}
