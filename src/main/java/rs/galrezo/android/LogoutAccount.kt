package rs.galrezo.android

import android.content.Context

/**
 * Errors from both calls are discarded; this function never reports whether either succeeded.
 */
internal suspend fun logoutAccount(
    context: Context,
    token: String
) {
    // Each step runs on its own; a failed push unregistration does not stop the logout.
    runCatching {
        PushNotifications.unregister(
            context,
            token
        )
    }
    runCatching {
        AccountApi.logout(token)
    }
}
