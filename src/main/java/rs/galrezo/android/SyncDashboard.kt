/*
 * Refreshes the signed-in account's screen state from the server. It raises authLoading, fetches
 * the dashboard payload with the given token, and passes the payload with all the state holders to
 * applyDashboard. The outcome is reported through authMessage as either a fixed success text or
 * the exception's message. authLoading is lowered in the finally block, so it clears on success
 * and on failure alike.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun syncDashboard(
    token: String,
    authLoading: MutableState<Boolean>,
    syncAppliedUser: MutableIntState,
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
    pendingRemotePreset: MutableState<List<String>?>,
    authMessage: MutableState<String>,
) {
    authLoading.value = true
    try {
        // Cleared before the request. If AccountApi.dashboard throws, the value stays 0 because
        // applyDashboard is never reached.
        syncAppliedUser.intValue = 0
        val payload = AccountApi.dashboard(token)
        // Only runs once the fetch has returned. Every collection and state passed in is handed on
        // by name, so the caller's holders are the ones applyDashboard receives.
        applyDashboard(
            dailySelected = dailySelected,
            remoteHistory = remoteHistory,
            dailyHistory = dailyHistory,
            savedPreset = savedPreset,
            options = options,
            selected = selected,
            dashboard = dashboard,
            profile = profile,
            pref = pref,
            remoteHasMore = remoteHasMore,
            dailyHasMore = dailyHasMore,
            remotePageError = remotePageError,
            dailyPageError = dailyPageError,
            syncAppliedUser = syncAppliedUser,
            pendingRemotePreset = pendingRemotePreset,
            payload = payload,
        )
        authMessage.value = "Sinhronizovano."
    } catch (e: Exception) {
        // Uses a fixed failure text when the exception carries no message.
        authMessage.value = e.message ?: "Sinhronizacija nije uspela."
    } finally {
        authLoading.value = false
    }
}
