/*
 * Decides when to look for a newer app build and fetches the release feed. shouldAutoCheck
 * compares the stored last-check time and stored version code with the clock and the running
 * build, and markChecked records both, so callers call it after each finished check. fetch reads
 * the JSON feed on the IO dispatcher and returns a Release only when its version code is above the
 * installed one.
 */
package rs.galrezo.android

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object AppUpdates {
    private const val PREFS = "pt_version_check"
    private const val CHECK_INTERVAL = 6 * 60 * 60 * 1000L
    private val FEED get() = apiHost("https://updates.example") + "/downloads/android/latest.json"

    data class Release(
        val versionCode: Long,
        val versionName: String,
        val downloadUrl: String,
        val notes: String,
    )

    /**
     * Falls back to the fixed label both when versionName is null and when the package lookup
     * throws.
     */
    fun installedVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "nepoznata"
    } catch (e: Exception) {
        "nepoznata"
    }

    internal fun installedCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28 on, so older devices read the int field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * True when the stored code differs from the running build or elapsed time is outside 0 until
     * 21,600,000 ms (six hours); for example, 3 h ago gives false, while 7 h ago or a clock set
     * backwards gives true.
     */
    fun shouldAutoCheck(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing timestamp reads as 0, so the first call sees a huge elapsed time and checks.
        val elapsed = System.currentTimeMillis() - preferences.getLong("checked", 0L)
        // Nova instalirana verzija odmah mora proveriti da li je već objavljen novi build.
        return preferences.getLong("installed_code", -1L) != installedCode(context)
            || elapsed !in 0 until CHECK_INTERVAL
    }

    fun markChecked(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("checked", System.currentTimeMillis())
            .putLong("installed_code", installedCode(context))
            .apply()
    }

    suspend fun fetch(context: Context): Release? = withContext(Dispatchers.IO) {
        val connection = URL(FEED).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 7_000
            connection.readTimeout = 12_000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("Pragma", "no-cache")
            connection.setRequestProperty("Accept", "application/json")
            // Redirects are not followed, so a 3xx answer also throws here.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("Server za ažuriranja trenutno nije dostupan (HTTP ${connection.responseCode}).")
            }
            val raw = connection.inputStream.bufferedReader().use { it.readText().take(16_000) }
            val json = JSONObject(raw)
            // Absent keys give 0 or empty values instead of throwing, so the require checks below
            // reject an incomplete feed.
            val code = json.optLong("version_code")
            val name = json.optString("version_name")
            val url = json.optString("apk_url")
            val sha = json.optString("sha256")
            val uri = URL(url)
            require(code > 0 && name.matches(Regex("[0-9A-Za-z.+_-]{1,40}"))) { "Neispravni podaci o verziji." }
            // Prihvata se samo APK sa poznatog HTTPS izvora uz ispravan SHA-256 otisak.
            val trusted = uri.protocol == "https" &&
                uri.host == "updates.example" &&
                uri.port == -1 &&
                uri.path.startsWith("/downloads/android/") &&
                uri.path.endsWith(".apk") &&
                uri.userInfo == null &&
                uri.ref == null &&
                sha.matches(Regex("[a-fA-F0-9]{64}"))
            // The URL needs https, the feed's own host with no explicit port (-1), a download path
            // ending in .apk, and no user info or fragment, and the hash must be 64 hex
            // characters, otherwise IllegalArgumentException is thrown.
            require(trusted) { "Nepouzdan izvor ažuriranja." }
            // A feed code equal to or below the installed one yields null, meaning no update.
            if (code <= installedCode(context)) null
            else Release(code, name, url, json.optString("notes").take(500))
        } finally {
            connection.disconnect()
        }
    }
}
