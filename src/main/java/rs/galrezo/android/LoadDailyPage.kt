/*
 * Appends the next page of daily tickets to Compose state, toggling a loading flag around the
 * request and recording any failure message.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun loadDailyPage(
    token: String,
    dailyHistory: SnapshotStateList<RemoteDailyTicket>,
    dailyPageLoading: MutableState<Boolean>,
    dailyPageError: MutableState<String>,
    dailyHasMore: MutableState<Boolean>
) {
    dailyPageLoading.value = true
    dailyPageError.value = ""
    try {
        // The current list size is the offset, so with 20 tickets held the request starts at item
        // 20.
        val page = AccountApi.dailyPage(token, dailyHistory.size)
        dailyHistory.addAll(page.items.filter { fresh -> dailyHistory.none { it.id == fresh.id } })
        dailyHasMore.value = page.hasMore
    } catch (e: Exception) {
        dailyPageError.value = e.message ?: "Učitavanje nije uspelo."
    } finally {
        dailyPageLoading.value = false
    }
}
