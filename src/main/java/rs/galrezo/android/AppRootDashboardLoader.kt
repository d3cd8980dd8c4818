/*
 * Fetches the account dashboard and ticket statistics for a session token and writes both into
 * Compose state that the UI observes. The loading flag is raised and any old error cleared before
 * the network calls. The dashboard goes through applyDashboard, which spreads it across the
 * history lists, selections, preferences, paging flags and sync state. Statistics are fetched only
 * after that succeeds. The first exception stops the sequence and its message becomes the visible
 * error.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * A suspend function, so it must run in a coroutine. Every state argument is written in place, and
 * nothing is returned.
 */
internal suspend fun loadAppRootDashboard(
    token: String,
    statsLoadingState: MutableState<Boolean>,
    statsErrorState: MutableState<String>,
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
    statsLoadingState.value = true
    statsErrorState.value = ""
    try {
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
        // If this call throws, the dashboard state applied above stays in place and statsState
        // keeps its previous value.
        statsState.value = AccountApi.statistics(token)
    } catch (error: Exception) {
        // An exception with a null message falls back to the fixed Serbian text, so the error
        // state is never left blank after a failure.
        statsErrorState.value = error.message ?: "Istorija ili statistika nisu dostupni."
    } finally {
        // The finally block lowers the flag on both success and failure, so the spinner can't stay
        // on after an exception.
        statsLoadingState.value = false
    }
}
