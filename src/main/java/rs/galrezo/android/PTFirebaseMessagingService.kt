/*
 * Handles Firebase push events by re-registering a refreshed device token for a signed-in user and
 * by showing smart-ticket notifications built from message data.
 */
package rs.galrezo.android

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PTFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        if (!PushNotifications.isEnabled(this)) return
        // Registration is skipped when no account session token is stored.
        val session = AccountStore(this).token() ?: return
        // Registration runs on the IO dispatcher, and runCatching swallows any exception so a
        // failed call cannot crash the service.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { PushNotifications.register(applicationContext, session) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Messages of any other kind, or with no kind, are dropped.
        if (message.data["kind"] != "smart_ticket") return
        PushNotifications.show(
            this,
            message.data["title"] ?: "Pametan Tiket",
            message.data["body"] ?: "Tvoj dnevni tiket je spreman.",
            message.data["run_id"]?.toIntOrNull() ?: 0,
        )
    }
}
