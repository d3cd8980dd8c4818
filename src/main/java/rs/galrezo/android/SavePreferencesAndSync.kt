/*
 * Saves the user's daily preferences to the server and then reloads the dashboard, so local state
 * is rebuilt after the save. The flow mirrors syncDashboard: raise authLoading, call the API,
 * apply the payload through applyDashboard, report through authMessage, and lower authLoading in
 * finally. Unlike syncDashboard, it does not reset syncAppliedUser before the requests.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun savePreferencesAndSync(
    token: String,
    dailySelected: SnapshotStateList<Int>,
    authLoading: MutableState<Boolean>,
    pref: MutableState<DailyPreferences>,
    remoteHistory: SnapshotStateList<RemoteTicket>,
    dailyHistory: SnapshotStateList<RemoteDailyTicket>,
    savedPreset: SnapshotStateList<String>,
    options: SnapshotStateList<TipOption>,
    selected: SnapshotStateList<String>,
    dashboard: MutableState<AccountDashboard?>,
    profile: MutableState<MobileProfile?>,
    remoteHasMore: MutableState<Boolean>,
    dailyHasMore: MutableState<Boolean>,
    remotePageError: MutableState<String>,
    dailyPageError: MutableState<String>,
    syncAppliedUser: MutableIntState,
    pendingRemotePreset: MutableState<List<String>?>,
    authMessage: MutableState<String>,
) {
    authLoading.value = true
    try {
        // Sends the stored preferences with dailySelected replaced by a plain list copy of the
        // current selection, so selections not yet written into pref are included. If this call
        // throws, the dashboard is not fetched, and only authMessage and authLoading change.
        AccountApi.savePreferences(token, pref.value.copy(tipIds = dailySelected.toList()))
        // Fetched only after the save has completed, so the payload is read after the new
        // preferences were sent.
        val payload = AccountApi.dashboard(token)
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
        authMessage.value = "Kriterijumi i email obaveštenja su sačuvani na oba sajta."
    } catch (e: Exception) {
        // Uses a fixed failure text when the exception carries no message. This covers a failed
        // save as well as a failed fetch.
        authMessage.value = e.message ?: "Čuvanje nije uspelo."
    } finally {
        authLoading.value = false
    }
}
