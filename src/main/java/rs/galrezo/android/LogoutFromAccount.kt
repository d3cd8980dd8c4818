/*
 * Logs out by unregistering push for the token and then ending the account session.
 */
package rs.galrezo.android

import android.content.Context

private suspend fun logoutFromAccount(context: Context, token: String) {
  // Failures of either step are ignored so logout always proceeds.
  runCatching { PushNotifications.unregister(context, token) }
  runCatching { AccountApi.logout(token) }
}
