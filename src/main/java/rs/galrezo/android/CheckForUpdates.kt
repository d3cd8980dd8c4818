/*
 * Checks for an app update and records the check. The result, a status message and a loading flag
 * are exposed as Compose state, and the update dialog opens only when a release is returned.
 */
package rs.galrezo.android

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun checkForUpdates(
  context: Context,
  updateLoading: MutableState<Boolean>,
  updateMessage: MutableState<String>,
  updateRelease: MutableState<AppUpdates.Release?>,
  showUpdateDialog: MutableState<Boolean>,
) {
  updateLoading.value = true
  updateMessage.value = ""
  try {
    updateRelease.value = AppUpdates.fetch(context)
    // This is reached only when fetch did not throw, so a failed check is not recorded as checked.
    AppUpdates.markChecked(context)
    updateMessage.value =
      if (updateRelease.value == null) "Već koristiš najnoviju verziju." else "Dostupno je ažuriranje."
    if (updateRelease.value != null) showUpdateDialog.value = true
  } catch (e: Exception) {
    updateMessage.value = e.message ?: "Provera nije uspela."
  } finally {
    updateLoading.value = false
  }
}
