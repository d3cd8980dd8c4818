/*
 * Spreads one AccountDashboard over the account state: histories, the daily tip selection, the
 * saved preset, profile, preferences, paging flags and errors. The account's preset becomes the
 * generator selection once per user (syncAppliedUser holds that user's id); while the tip
 * catalogue is not loaded yet it waits in pendingRemotePreset.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Size of one page of saved_page and daily_page, which the first dashboard page also uses. */
internal const val ACCOUNT_PAGE_SIZE = 20

internal fun applyDashboard(
    dailySelected: SnapshotStateList<Int>,
    remoteHistory: SnapshotStateList<RemoteTicket>,
    dailyHistory: SnapshotStateList<RemoteDailyTicket>,
    savedPreset: SnapshotStateList<String>,
    options: SnapshotStateList<TipOption>,
    selected: SnapshotStateList<String>,
    dashboard: MutableState<AccountDashboard?>,
    profile: MutableState<in MobileProfile>,
    pref: MutableState<in DailyPreferences>,
    remoteHasMore: MutableState<Boolean>,
    dailyHasMore: MutableState<Boolean>,
    remotePageError: MutableState<String>,
    dailyPageError: MutableState<String>,
    syncAppliedUser: MutableIntState,
    pendingRemotePreset: MutableState<in List<String>>,
    payload: AccountDashboard,
) {
    dashboard.value = payload
    profile.value = payload.profile
    pref.value = payload.preferences
    dailySelected.clear()
    dailySelected.addAll(payload.preferences.tipIds)
    remoteHistory.clear()
    remoteHistory.addAll(payload.tickets)
    dailyHistory.clear()
    dailyHistory.addAll(payload.dailyHistory)
    remoteHasMore.value = payload.tickets.size >= ACCOUNT_PAGE_SIZE
    dailyHasMore.value = payload.dailyHistory.size >= ACCOUNT_PAGE_SIZE
    remotePageError.value = ""
    dailyPageError.value = ""
    val codes = payload.presetCodes.orEmpty()
    savedPreset.clear()
    savedPreset.addAll(codes)
    if (codes.isEmpty() || syncAppliedUser.intValue == payload.profile.id) return
    syncAppliedUser.intValue = payload.profile.id
    if (options.isEmpty()) {
        pendingRemotePreset.value = codes
    } else {
        selected.clear()
        selected.addAll(codes.filter { code -> options.any { it.code == code } })
        pendingRemotePreset.value = emptyList<String>()
    }
}
