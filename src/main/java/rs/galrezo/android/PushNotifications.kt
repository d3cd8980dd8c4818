/*
 * Keeps a local on/off flag for push notifications, registers or unregisters the device's Firebase
 * messaging token with the app's server, and shows notifications on the "daily_tickets" channel.
 * Both register and unregister first check that Firebase can initialize, fetch the token on the IO
 * dispatcher, and pass it to sendRegistration. sendRegistration sends a JSON POST and throws
 * unless the server answers 2xx with "ok" true. Before building anything, show checks the stored
 * flag and, on API 33 and up, the notification permission.
 */
package rs.galrezo.android

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PushNotifications {
    private const val SETTINGS = "pt_push_settings"
    private const val KEY = "enabled"

    /**
     * Defaults to false, so notifications stay off until setEnabled(context, true) has been
     * called.
     */
    fun isEnabled(context: Context): Boolean {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getBoolean(KEY, false)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // apply writes in the background, so the call returns before the value reaches disk.
        context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply()
    }

    /**
     * initializeApp returns null when no Firebase options are found in resources, so false means
     * the build has no Firebase configuration.
     */
    fun configured(context: Context): Boolean {
        return FirebaseApp.initializeApp(context) != null
    }

    suspend fun register(context: Context, accessToken: String) {
        if (!configured(context)) {
            throw IllegalArgumentException("Firebase nije povezan. Dodaj google-services.json u Android projekat.")
        }
        // Tasks.await blocks the thread, which is why the token fetch runs on Dispatchers.IO.
        // Auto-init is switched on first so a token can be issued.
        val token = withContext(Dispatchers.IO) {
            FirebaseMessaging.getInstance().isAutoInitEnabled = true
            Tasks.await(FirebaseMessaging.getInstance().token)
        }
        sendRegistration(accessToken, "register", token)
    }

    suspend fun unregister(context: Context, accessToken: String) {
        if (!configured(context)) return
        val token = withContext(Dispatchers.IO) { Tasks.await(FirebaseMessaging.getInstance().token) }
        sendRegistration(accessToken, "unregister", token)
        // This runs only if the server call succeeds. If sendRegistration throws, auto-init stays
        // enabled.
        FirebaseMessaging.getInstance().isAutoInitEnabled = false
    }

    private suspend fun sendRegistration(access: String, action: String, token: String) = withContext(Dispatchers.IO) {
        val conn = URL(apiHost("https://app.example") + "/api/mobile-notifications.php").openConnection() as HttpURLConnection
        try {
            conn.apply {
                connectTimeout = 10000
                readTimeout = 20000
                requestMethod = "POST"
                // Redirects are not followed, so any 3xx reply fails the status check below.
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Authorization", "Bearer $access")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val body = JSONObject().put("action", action).put("fcm_token", token).toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // errorStream may be null, which yields an empty string and then a null json. The body
            // is cut to 10000 characters.
            val raw = (if (status in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(10000) }.orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrNull()
            // For example, status 200 with {"ok":false,"message":""} throws "HTTP 200", because a
            // blank message falls back to the status text.
            if (status !in 200..299 || json == null || !json.optBoolean("ok")) {
                throw IllegalStateException(json?.optString("message")?.ifBlank { null } ?: "HTTP $status")
            }
        } finally {
            conn.disconnect()
        }
    }

    fun channel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Calling this again with the same id does not create a second channel, which is why show
        // can call it before every notification.
        val channel = NotificationChannel("daily_tickets", "Dnevni Pametan Tiket", NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = "Personalizovani predlozi na osnovu sačuvanih kriterijuma"
        manager.createNotificationChannel(channel)
    }

    fun show(context: Context, title: String, body: String, runId: Int) {
        if (!isEnabled(context)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        channel(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("push_run_id", runId)
        }
        // Using runId as the request code keeps one PendingIntent per run. FLAG_UPDATE_CURRENT
        // refreshes the extras when the same runId is posted again.
        val pending = PendingIntent.getActivity(context, runId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, "daily_tickets")
            .setSmallIcon(R.drawable.ic_notification_ticket)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // A later notification with the same positive runId replaces the earlier one instead of
        // adding a new entry.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Fixed notification id when no positive run id is given
        manager.notify(if (runId > 0) runId else 4561, notification)
    }
}
