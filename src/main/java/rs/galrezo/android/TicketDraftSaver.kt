/*
 * Saves a ticket draft to the account, then refreshes the dashboard and statistics so the UI shows
 * the new ticket. Progress and outcome are reported only through ticketSaveMessage, and there is
 * no separate loading flag. The other holders are forwarded unchanged to applyDashboard, in the
 * same way as loadDashboardAndStats.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun saveTicketDraft(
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
    pref: MutableState<DailyPreferences>,
    remoteHasMore: MutableState<Boolean>,
    dailyHasMore: MutableState<Boolean>,
    remotePageError: MutableState<String>,
    dailyPageError: MutableState<String>,
    syncAppliedUser: MutableIntState,
    pendingRemotePreset: MutableState<List<String>?>,
    stats: MutableState<TicketStatistics?>
) {
    // The in-progress message is shown before the save request, so the user gets feedback while it
    // runs.
    ticketSaveMessage.value = "Čuvanje na nalogu..."

    try {
        val id = AccountApi.saveDraft(token, draft)
        // Set as soon as the save returns its id, so id 42 gives a message naming ticket #42. A
        // later dashboard failure overwrites it with the error text, even though the draft was
        // already saved.
        ticketSaveMessage.value = "Tiket #$id je sačuvan na nalogu."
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
        // A failed statistics refresh keeps the previous statistics
        stats.value = runCatching { AccountApi.statistics(token) }.getOrNull() ?: stats.value
    } catch (e: Exception) {
        // Only failures of saveDraft or dashboard reach this block, because runCatching absorbs
        // statistics failures.
        ticketSaveMessage.value = e.message ?: "Čuvanje nije uspelo."
    }
}
