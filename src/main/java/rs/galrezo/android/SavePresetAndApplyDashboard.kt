/*
 * Saves the user's chosen tip codes to the shared account, then fetches the dashboard again and
 * passes the response to applyDashboard, which updates the Compose state lists and values handed
 * in. presetMessage shows progress while this runs and then the final outcome.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private suspend fun savePresetAndApplyDashboard(
    token: String,
    codes: List<String>,
    presetMessage: MutableState<String>,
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
) {
    // This progress text is set before any network call. It stays visible until the success or
    // error branch replaces it.
    presetMessage.value = "Sinhronizacija tipova..."
    try {
        // If saving throws, the dashboard is never fetched and applyDashboard is never called.
        // Only presetMessage changes.
        AccountApi.savePreset(token, codes)
        // Reload the dashboard so the saved preset is reflected everywhere.
        val response = AccountApi.dashboard(token)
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
            payload = response,
        )
        // This is reached only after both calls and applyDashboard return without throwing.
        presetMessage.value = "Tipovi su sačuvani na zajedničkom nalogu."
    } catch (error: Exception) {
        // An exception with a null message falls back to a fixed text.
        presetMessage.value = error.message ?: "Sinhronizacija nije uspela."
    }
}
