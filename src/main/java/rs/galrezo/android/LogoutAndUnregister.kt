/*
 * Unregisters push and then logs out, each wrapped separately. One failure never skips the other,
 * and nothing propagates.
 */
package rs.galrezo.android

import android.content.Context

private suspend fun logoutAndUnregister(
    context: Context,
    token: String,
) {
    runCatching { PushNotifications.unregister(context, token) }
    runCatching { AccountApi.logout(token) }
}
