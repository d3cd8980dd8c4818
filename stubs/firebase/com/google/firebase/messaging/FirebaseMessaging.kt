// Stand-in for Firebase Cloud Messaging (stubs/, not the real SDK): FirebaseMessaging issues one
// random device token per process, FirebaseMessagingService receives tokens and messages, and
// RemoteMessage carries a message's data.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    @Volatile
    var isAutoInitEnabled: Boolean = false

    private val deviceToken: String by lazy { UUID.randomUUID().toString().replace("-", "") }

    val token: Task<String> get() = Task.complete(deviceToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
