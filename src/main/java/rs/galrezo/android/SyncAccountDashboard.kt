/*
 * Reloads the account dashboard for a token and pushes it into the screen's Compose state through
 * applyDashboard, which receives every list and holder to fill. While the fetch runs, authLoading
 * is raised. Afterwards authMessage reports either success or the error text.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun syncAccountDashboard(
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
    authMessage: MutableState<String>
) {
    authLoading.value = true
    try {
        // The reset happens before the fetch. Kotlin evaluates the AccountApi.dashboard(token)
        // argument before applyDashboard is called, so if the fetch throws, this counter stays 0
        // and applyDashboard never touches the other state.
        syncAppliedUser.intValue = 0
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
            AccountApi.dashboard(token)
        )
        authMessage.value = "Sinhronizovano."
    } catch (e: Exception) {
        // The exception's own message is shown when it has one. The fixed text is used only when
        // that message is null.
        authMessage.value = e.message ?: "Sinhronizacija nije uspela."
    } finally {
        // Runs on success and on failure alike, so the loading flag cannot stay stuck on.
        authLoading.value = false
    }
}
