/*
 * Unregisters this device's push notifications for the token and reports a failure in pushMessage
 * instead of throwing it.
 */
package rs.galrezo.android

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun unregisterPush(
  context: Context,
  token: String,
  pushMessage: MutableState<String>,
) {
  try {
    PushNotifications.unregister(context, token)
  } catch (e: Exception) {
    pushMessage.value = "Odjava push uređaja nije uspela: ${e.message}"
  }
}
