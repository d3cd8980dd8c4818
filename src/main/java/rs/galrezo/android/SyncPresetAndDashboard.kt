/*
 * Saves the chosen tip codes to the shared account, then reloads the account dashboard and passes
 * it to applyDashboard along with every list and state holder the screen shows. presetMessage
 * carries the progress, success or error text. Both calls run in order inside one try, so a failed
 * save skips the reload and leaves every other state untouched.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun syncPresetAndDashboard(
    token: String,
    codes: List<String>,
    presetMessage: MutableState<String>,
    dailySelected: SnapshotStateList<Int>,
    remoteHistory: SnapshotStateList<RemoteTicket>,
    dailyHistory: SnapshotStateList<RemoteDailyTicket>,
    savedPreset: SnapshotStateList<String>,
    options: SnapshotStateList<TipOption>,
    selected: SnapshotStateList<String>,
    dashboardState: MutableState<AccountDashboard?>,
    profileState: MutableState<MobileProfile?>,
    prefState: MutableState<DailyPreferences?>,
    remoteHasMoreState: MutableState<Boolean>,
    dailyHasMoreState: MutableState<Boolean>,
    remotePageErrorState: MutableState<String>,
    dailyPageErrorState: MutableState<String>,
    syncAppliedUser: MutableIntState,
    pendingRemotePresetState: MutableState<List<String>?>
) {
    presetMessage.value =
        "Sinhronizacija tipova..."
    try {
        // Saving before the fetch means the dashboard is read only after the save has completed.
        AccountApi.savePreset(
            token = token,
            codes = codes
        )
        val dashboard = AccountApi.dashboard(token)
        // The argument names drop the State suffix used by this function's own parameters, and
        // each holder is passed through unchanged.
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
            syncAppliedUser = syncAppliedUser,
            pendingRemotePreset = pendingRemotePresetState,
            payload = dashboard
        )
        // Set only after the save, the fetch and applyDashboard have all returned.
        presetMessage.value =
            "Tipovi su sačuvani na zajedničkom nalogu."
    } catch (error: Exception) {
        // Any exception from the save, the fetch or applyDashboard lands here. States that
        // applyDashboard already wrote are not rolled back.
        presetMessage.value =
            error.message ?: "Sinhronizacija nije uspela."
    }
}
