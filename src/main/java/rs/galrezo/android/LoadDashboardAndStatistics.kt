/*
 * Fetches the account dashboard and then the ticket statistics with one token, writing the results
 * into Compose state holders. statsLoading is raised and statsError cleared before any network
 * call. The dashboard data goes through applyDashboard into the list and field holders, and the
 * statistics go into stats. statsLoading drops back in the finally block whether the calls succeed
 * or fail.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun loadDashboardAndStatistics(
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
    pref: MutableState<DailyPreferences?>,
    remoteHasMore: MutableState<Boolean>,
    dailyHasMore: MutableState<Boolean>,
    remotePageError: MutableState<String>,
    dailyPageError: MutableState<String>,
    syncAppliedUser: MutableIntState,
    pendingRemotePreset: MutableState<List<String>?>,
    stats: MutableState<TicketStatistics?>
) {
    statsLoading.value = true
    statsError.value = ""
    try {
        val dashboardData = AccountApi.dashboard(token)
        applyDashboard(dailySelected, remoteHistory, dailyHistory, savedPreset, options, selected, dashboard, profile, pref, remoteHasMore, dailyHasMore, remotePageError, dailyPageError, syncAppliedUser, pendingRemotePreset, dashboardData)
        // Statistics are requested only after the dashboard has been applied, so if the dashboard
        // call throws, stats keeps its earlier value.
        stats.value = AccountApi.statistics(token)
    } catch (e: Exception) {
        // Fallback text is used when the exception carries no message.
        statsError.value = e.message ?: "Istorija ili statistika nisu dostupni."
    } finally {
        statsLoading.value = false
    }
}
