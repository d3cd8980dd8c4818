/*
 * Runs one update check and reports it through three Compose states. The loading flag goes up
 * before the fetch and comes down in finally, so it clears after success and failure alike.
 */
package rs.galrezo.android

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun checkForUpdate(
    context: Context,
    updateLoading: MutableState<Boolean>,
    updateMessage: MutableState<String>,
    updateRelease: MutableState<AppUpdates.Release?>
) {
    // Clearing the message first keeps an earlier result from showing while the check runs.
    updateLoading.value =
        true
    updateMessage.value =
        ""
    try {
        val release = AppUpdates
            .fetch(context)
        updateRelease.value =
            release
        // This is reached only when fetch returns without throwing, so a failed check leaves the
        // last-checked mark as it was.
        AppUpdates.markChecked(
            context
        )
        // A null release is reported as already having the newest version.
        updateMessage.value =
            if (release == null) {
                "Već koristiš najnoviju verziju."
            } else {
                "Dostupno je ažuriranje."
            }
    } catch (error: Exception) {
        // The exception text is shown as is, with a fixed fallback when it is null.
        updateMessage.value =
            error.message ?: "Provera nije uspela."
    } finally {
        updateLoading.value =
            false
    }
}
