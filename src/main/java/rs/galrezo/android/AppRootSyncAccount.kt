/*
 * Reloads the account dashboard and applies it to the shared Compose state through applyDashboard,
 * without saving anything first. authLoading is raised for the whole call and cleared in finally.
 * authMessage ends up holding either a success text or the error message.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun appRootSyncAccount(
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
    pendingRemotePreset: MutableState<List<String>>,
    authMessage: MutableState<String>,
) {
    authLoading.value = true
    try {
        // This is reset before the network call, so a failed dashboard fetch leaves it at 0
        // instead of keeping the previous value.
        syncAppliedUser.intValue = 0
        val fetched = AccountApi.dashboard(token)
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
            fetched,
        )
        authMessage.value = "Sinhronizovano."
    } catch (e: Exception) {
        // Exceptions from the fetch or from applyDashboard land here, and a null message uses the
        // fallback text.
        authMessage.value = e.message ?: "Sinhronizacija nije uspela."
    } finally {
        authLoading.value = false
    }
}
