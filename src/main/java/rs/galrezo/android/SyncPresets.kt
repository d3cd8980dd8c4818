/*
 * Saves the given tip codes to the shared account, then loads the account dashboard and applies it
 * to the screen's Compose state through applyDashboard. presetMessage shows progress first and
 * then success or the error text.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun syncPresets(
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
  // This is set before either network call, so the progress text stays visible while both requests
  // run.
  presetMessage.value = "Sinhronizacija tipova..."
  try {
    AccountApi.savePreset(token, codes)
    // The dashboard is requested only after savePreset returns without throwing. If either call
    // throws, applyDashboard is skipped and every state holder keeps its previous value.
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
      AccountApi.dashboard(token),
    )
    presetMessage.value = "Tipovi su sačuvani na zajedničkom nalogu."
  } catch (e: Exception) {
    // Exceptions from savePreset, the dashboard fetch or applyDashboard all land here, and a fixed
    // text is used when the exception has no message.
    presetMessage.value = e.message ?: "Sinhronizacija nije uspela."
  }
}
