package rs.galrezo.android

/**
 * Fetches the dashboard, applies it to the given state, then fetches statistics. Any failure is
 * reported through statsError as a single message.
 */
suspend fun loadDashboardAndStatistics(
    token: String,
    statsLoading: androidx.compose.runtime.MutableState<Boolean>,
    statsError: androidx.compose.runtime.MutableState<String>,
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
    statsLoading.value = true
    // Clears an earlier error so that a successful reload shows none.
    statsError.value = ""
    try {
        val dashboardData = AccountApi.dashboard(token)
        applyDashboard(dailySelected, remoteHistory, dailyHistory, savedPreset, options, selected, dashboard, profile, pref, remoteHasMore, dailyHasMore, remotePageError, dailyPageError, syncAppliedUser, pendingRemotePreset, dashboardData)
        // Requested only after the dashboard has been applied. If this call fails, the new
        // dashboard state stays in place and stats keeps its old value.
        stats.value = AccountApi.statistics(token)
    } catch (e: Exception) {
        statsError.value = e.message ?: "Istorija ili statistika nisu dostupni."
    } finally {
        // Resets the flag on success and on any thrown exception alike.
        statsLoading.value = false
    }
}
