/*
 * Saves the current daily selection to the account, then fetches the dashboard again and lets
 * applyDashboard rewrite every piece of shared Compose state passed in. The save must finish
 * before the fetch, so that the fetched dashboard already holds the new preferences. authLoading
 * covers the whole sequence, and authMessage reports either success or the error.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun appRootSavePreferences(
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
    pendingRemotePreset: MutableState<List<String>>,
    authMessage: MutableState<String>,
) {
    // This is set before the try so that the finally block clears it on every path, including when
    // the save throws.
    authLoading.value = true
    try {
        // Daily tip ids come from the current selection, not the stored preferences; copy leaves
        // pref.value untouched until applyDashboard runs.
        AccountApi.savePreferences(token, pref.value.copy(tipIds = dailySelected.toList()))
        // If either network call throws, applyDashboard is skipped and all lists and states keep
        // their previous contents.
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
        authMessage.value = "Kriterijumi i email obaveštenja su sačuvani na oba sajta."
    } catch (e: Exception) {
        // An exception with a null message falls back to this fixed text, so the user always gets
        // some feedback.
        authMessage.value = e.message ?: "Čuvanje nije uspelo."
    } finally {
        authLoading.value = false
    }
}
