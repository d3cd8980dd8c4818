/*
 * Fetches the account dashboard and then the ticket statistics for a token, and writes the results
 * into Compose state holders owned by the caller. The dashboard response goes to applyDashboard
 * together with the list and state holders it updates, while the statistics go to stats.
 * statsLoading and statsError wrap the whole sequence so the UI can show progress and failure.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun loadDashboardAndStats(
    token: String,
    statsLoading: MutableState<Boolean>,
    statsError: MutableState<String>,
    dailySelected: SnapshotStateList<Int>,
    remoteHistory: SnapshotStateList<RemoteTicket>,
    dailyHistory: SnapshotStateList<RemoteDailyTicket>,
    savedPreset: SnapshotStateList<String>,
    options: SnapshotStateList<TipOption>,
    selected: SnapshotStateList<String>,
    dashboard: MutableState<AccountDashboard?>,
    profile: MutableState<MobileProfile?>,
    pref: MutableState<DailyPreferences>,
    remoteHasMore: MutableState<Boolean>,
    dailyHasMore: MutableState<Boolean>,
    remotePageError: MutableState<String>,
    dailyPageError: MutableState<String>,
    syncAppliedUser: MutableIntState,
    pendingRemotePreset: MutableState<List<String>?>,
    stats: MutableState<TicketStatistics?>
) {
    // The loading flag is raised and any earlier error is cleared before the first request, so a
    // retry does not keep showing a stale message.
    statsLoading.value = true
    statsError.value = ""

    try {
        val payload = AccountApi.dashboard(token)
        applyDashboard(
            dailySelected,
            remoteHistory,
            dailyHistory,
            savedPreset,
            options,
            selected,
            dashboard,
            profile,
            pref,
            remoteHasMore,
            dailyHasMore,
            remotePageError,
            dailyPageError,
            syncAppliedUser,
            pendingRemotePreset,
            payload
        )
        // Statistics are requested only after the dashboard was fetched and applied, so if the
        // dashboard call throws, stats keeps its previous value.
        stats.value = AccountApi.statistics(token)
    } catch (e: Exception) {
        // An exception with no message gets a fixed fallback text. Dashboard state applied before
        // a statistics failure stays in place.
        statsError.value = e.message ?: "Istorija ili statistika nisu dostupni."
    } finally {
        // Runs on every exit path, so the loading flag is always cleared when this function
        // finishes.
        statsLoading.value = false
    }
}
