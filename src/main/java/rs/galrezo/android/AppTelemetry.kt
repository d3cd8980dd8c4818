/*
 * Sends opt-in usage events as small JSON POSTs and keeps every consent flag, the pending-erase
 * flag and the random install ID in one private preferences file. track checks consent, the
 * pending-erase flag and an event allowlist, creates the ID on first use, and calls send. Turning
 * consent off sets erase_pending, which blocks all tracking until revoke gets a successful erase
 * response and removes the ID; retryPendingErasure repeats that attempt.
 */
package rs.galrezo.android

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Minimalna telemetrija uz privolu korisnika.
 *
 * Salje samo pseudonimni install ID, naziv dogadjaja i verziju aplikacije.
 * Telemetrija je podrazumevano iskljucena.
 */
object AppTelemetry {
    private const val PREF = "pt_analytics_preferences"
    private val URL_TELEMETRY get() = apiHost("https://telemetry.example") + "/api/mobile-telemetry.php"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun enabled(context: Context) = prefs(context).getBoolean("anonymous_analytics", false)
    fun accountLinkEnabled(context: Context) = prefs(context).getBoolean("account_link_analytics", false)

    fun setAccountLinkEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("account_link_analytics", enabled).apply()
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        val editor = prefs(context).edit().putBoolean("anonymous_analytics", enabled)
        // Iskljucivanje zakazuje brisanje podataka na serveru i gasi povezivanje naloga
        if (!enabled) editor.putBoolean("erase_pending", true).putBoolean("account_link_analytics", false)
        editor.apply()
    }

    /**
     * A stored ID is reused only if it is exactly 32 lowercase hex characters; otherwise, with
     * create true, it is replaced by 16 random bytes written as two hex digits each, so byte -1
     * masked to 255 becomes "ff". With create false the result is null, so revoke never creates an
     * ID just to erase it.
     */
    private fun installationId(context: Context, create: Boolean): String? {
        val preferences = prefs(context)
        preferences.getString("anonymous_install_id", null)
            ?.takeIf { it.matches(Regex("[a-f0-9]{32}")) }
            ?.let { return it }
        if (!create) return null
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val value = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        preferences.edit().putString("anonymous_install_id", value).apply()
        return value
    }

    /**
     * Returns true only for a 2xx status; any failure while opening, writing or reading gives
     * false instead of throwing.
     */
    private suspend fun send(payload: String, bearer: String? = null): Boolean = withContext(Dispatchers.IO) {
        val connection = runCatching { URL(URL_TELEMETRY).openConnection() as HttpURLConnection }.getOrNull()
            ?: return@withContext false
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 4_500
            connection.readTimeout = 4_500
            connection.doOutput = true
            // With redirects off, a 3xx status falls outside 200..299 and counts as a failure.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // A token that is not 64 hex characters is dropped without an error, and the body is
            // still sent without authorization.
            if (bearer != null && bearer.matches(Regex("[a-fA-F0-9]{64}"))) {
                connection.setRequestProperty("Authorization", "Bearer $bearer")
            }
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            connection.responseCode in 200..299
        } catch (_: Throwable) {
            false
        } finally {
            connection.disconnect()
        }
    }

    suspend fun track(context: Context, event: String, accountToken: String? = null) {
        // setEnabled(true) does not clear erase_pending, so after re-enabling, events are still
        // skipped until an erase succeeds.
        if (!enabled(context) || prefs(context).getBoolean("erase_pending", false)) return
        if (event !in setOf("app_open", "generator_created", "recommendations_opened", "ticket_saved")) return
        val installationId = installationId(context, create = true) ?: return
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "unknown"
        // The account token goes out only on app_open, and only when linking is enabled and the
        // token is 64 hex characters.
        val shouldLinkAccount = event == "app_open" && accountLinkEnabled(context) &&
            accountToken != null && accountToken.matches(Regex("[a-fA-F0-9]{64}"))
        val body = JSONObject()
            .put("install_id", installationId)
            .put("event", event)
            .put("version", version)
            .put("link_account", shouldLinkAccount)
            .toString()
        // The send result is ignored, so a failed event is lost and never retried.
        send(body, if (shouldLinkAccount) accountToken else null)
    }

    suspend fun revoke(context: Context) {
        val installationId = installationId(context, create = false)
        // With no valid ID, nothing is sent and the pending flag is simply cleared.
        if (installationId == null) {
            prefs(context).edit().putBoolean("erase_pending", false).apply()
            return
        }
        val payload = JSONObject().put("event", "erase").put("install_id", installationId).toString()
        // On failure both the ID and the flag stay, so a later retry erases the same ID.
        if (send(payload)) prefs(context).edit().remove("anonymous_install_id").putBoolean("erase_pending", false).apply()
    }

    suspend fun retryPendingErasure(context: Context) { if (prefs(context).getBoolean("erase_pending", false)) revoke(context) }
}
