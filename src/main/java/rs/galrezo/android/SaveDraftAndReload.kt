/*
 * Saves a draft to the account and then reloads the dashboard and statistics into the same state
 * holders that loadDashboardAndStatistics fills. ticketSaveMessage serves as the status line. It
 * first shows a saving notice, then the new ticket id, and shows the exception message if the save
 * or the reload fails.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun saveDraftAndReload(
    token: String,
    draft: String,
    ticketSaveMessage: MutableState<String>,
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
    ticketSaveMessage.value = "Čuvanje na nalogu..."
    try {
        val id = AccountApi.saveDraft(token, draft)
        // The success text is set before the dashboard reload, so if the reload then throws, the
        // catch overwrites it even though the draft is already stored.
        ticketSaveMessage.value = "Tiket #$id je sačuvan na nalogu."
        val dashboardData = AccountApi.dashboard(token)
        applyDashboard(dailySelected, remoteHistory, dailyHistory, savedPreset, options, selected, dashboard, profile, pref, remoteHasMore, dailyHasMore, remotePageError, dailyPageError, syncAppliedUser, pendingRemotePreset, dashboardData)
        // Keep the previous statistics if they can't be refreshed.
        stats.value = runCatching { AccountApi.statistics(token) }.getOrNull() ?: stats.value
    } catch (e: Exception) {
        // There is no loading flag or statsError here, so a failure from saveDraft or dashboard
        // shows up only in this message.
        ticketSaveMessage.value = e.message ?: "Čuvanje nije uspelo."
    }
}
