/*
 * Saves a ticket draft to the account, then reloads the dashboard and statistics so the local
 * state includes the new ticket. Progress, success and failure are all reported through
 * ticketSaveMessageState alone, with no separate loading flag. The refresh uses the same
 * applyDashboard fan-out as the dashboard loader. Unlike the loader, a statistics failure here is
 * absorbed instead of reported.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun saveAppRootDraft(
    token: String,
    draft: String,
    ticketSaveMessageState: MutableState<String>,
    dailySelected: SnapshotStateList<Int>,
    remoteHistory: SnapshotStateList<RemoteTicket>,
    dailyHistory: SnapshotStateList<RemoteDailyTicket>,
    savedPreset: SnapshotStateList<String>,
    options: SnapshotStateList<TipOption>,
    selected: SnapshotStateList<String>,
    dashboardState: MutableState<AccountDashboard?>,
    profileState: MutableState<MobileProfile?>,
    prefState: MutableState<DailyPreferences>,
    remoteHasMoreState: MutableState<Boolean>,
    dailyHasMoreState: MutableState<Boolean>,
    remotePageErrorState: MutableState<String>,
    dailyPageErrorState: MutableState<String>,
    syncAppliedUserState: MutableIntState,
    pendingRemotePresetState: MutableState<List<String>?>,
    statsState: MutableState<TicketStatistics?>
) {
    // The message is set before the network call, so the UI shows progress while the save is
    // pending.
    ticketSaveMessageState.value = "Čuvanje na nalogu..."
    try {
        // The returned id is placed in the success text, so an id of 42 gives "Tiket #42 je
        // sačuvan na nalogu."
        val ticketId = AccountApi.saveDraft(token, draft)
        ticketSaveMessageState.value = "Tiket #$ticketId je sačuvan na nalogu."
        // The dashboard is fetched again after the save so that applyDashboard rebuilds the
        // histories and selections with the newly stored ticket.
        val dashboard = AccountApi.dashboard(token)
        applyDashboard(
            dailySelected = dailySelected,
            remoteHistory = remoteHistory,
            dailyHistory = dailyHistory,
            savedPreset = savedPreset,
            options = options,
            selected = selected,
            dashboard = dashboardState,
            profile = profileState,
            pref = prefState,
            remoteHasMore = remoteHasMoreState,
            dailyHasMore = dailyHasMoreState,
            remotePageError = remotePageErrorState,
            dailyPageError = dailyPageErrorState,
            syncAppliedUser = syncAppliedUserState,
            pendingRemotePreset = pendingRemotePresetState,
            payload = dashboard
        )
        // A failed statistics refresh keeps the previous statistics.
        statsState.value = runCatching { AccountApi.statistics(token) }.getOrNull() ?: statsState.value
    } catch (error: Exception) {
        // This also catches failures from the dashboard refresh. The success message is then
        // replaced by the error even though the draft was already saved.
        ticketSaveMessageState.value = error.message ?: "Čuvanje nije uspelo."
    }
}
