/*
 * Unregisters this device from push notifications for the token. A failure is caught and reported
 * through pushMessage, so it never propagates.
 */
package rs.galrezo.android

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun unregisterPushDevice(
    context: Context,
    token: String,
    pushMessage: MutableState<String>,
) {
    try {
        PushNotifications.unregister(context, token)
    } catch (error: Exception) {
        pushMessage.value = "Odjava push uređaja nije uspela: ${error.message}"
    }
}
