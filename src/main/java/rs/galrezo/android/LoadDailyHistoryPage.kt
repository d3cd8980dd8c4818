/*
 * Pages daily tickets the same way: the list's size is the offset, unseen items are appended, and
 * the hasMore flag and error text are updated.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun loadDailyHistoryPage(
    token: String,
    dailyHistory: SnapshotStateList<RemoteDailyTicket>,
    dailyPageLoading: MutableState<Boolean>,
    dailyPageError: MutableState<String>,
    dailyHasMore: MutableState<Boolean>
) {
    dailyPageLoading.value = true
    dailyPageError.value = ""
    try {
        val page = AccountApi.dailyPage(token, dailyHistory.size)
        // Append only tickets not already in the list
        dailyHistory.addAll(page.items.filter { incoming -> dailyHistory.none { it.id == incoming.id } })
        dailyHasMore.value = page.hasMore
    } catch (e: Exception) {
        // The list is unchanged when the request throws, so a retry asks for the same offset, and
        // dailyHasMore keeps its previous value.
        dailyPageError.value = e.message ?: "Učitavanje nije uspelo."
    } finally {
        dailyPageLoading.value = false
    }
}
