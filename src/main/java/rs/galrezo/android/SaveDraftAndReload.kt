package rs.galrezo.android

/**
 * Saves the draft, then reloads the dashboard and statistics. Progress, the saved id and errors
 * are all reported through ticketSaveMessage.
 */
suspend fun saveDraftAndReload(
    token: String,
    draft: String,
    ticketSaveMessage: androidx.compose.runtime.MutableState<String>,
    dailySelected: androidx.compose.runtime.snapshots.SnapshotStateList<Int>,
    remoteHistory: androidx.compose.runtime.snapshots.SnapshotStateList<RemoteTicket>,
    dailyHistory: androidx.compose.runtime.snapshots.SnapshotStateList<RemoteDailyTicket>,
    savedPreset: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    options: androidx.compose.runtime.snapshots.SnapshotStateList<TipOption>,
    selected: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    dashboard: androidx.compose.runtime.MutableState<AccountDashboard?>,
    profile: androidx.compose.runtime.MutableState<MobileProfile?>,
    pref: androidx.compose.runtime.MutableState<DailyPreferences?>,
    remoteHasMore: androidx.compose.runtime.MutableState<Boolean>,
    dailyHasMore: androidx.compose.runtime.MutableState<Boolean>,
    remotePageError: androidx.compose.runtime.MutableState<String>,
    dailyPageError: androidx.compose.runtime.MutableState<String>,
    syncAppliedUser: androidx.compose.runtime.MutableIntState,
    pendingRemotePreset: androidx.compose.runtime.MutableState<List<String>?>,
    stats: androidx.compose.runtime.MutableState<TicketStatistics?>
) {
    ticketSaveMessage.value = "Čuvanje na nalogu..."
    try {
        val id = AccountApi.saveDraft(token, draft)
        // If the dashboard reload below throws, the catch replaces this message with the error,
        // even though the draft is already saved.
        ticketSaveMessage.value = "Tiket #$id je sačuvan na nalogu."
        // A dashboard failure reaches the catch below. A statistics failure does not.
        val dashboardData = AccountApi.dashboard(token)
        applyDashboard(dailySelected, remoteHistory, dailyHistory, savedPreset, options, selected, dashboard, profile, pref, remoteHasMore, dailyHasMore, remotePageError, dailyPageError, syncAppliedUser, pendingRemotePreset, dashboardData)
        // Keep the previous statistics if they can't be refreshed.
        stats.value = runCatching { AccountApi.statistics(token) }.getOrNull() ?: stats.value
    } catch (e: Exception) {
        // Exceptions without a message fall back to the fixed text.
        ticketSaveMessage.value = e.message ?: "Čuvanje nije uspelo."
    }
}
