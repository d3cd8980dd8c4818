/*
 * Wraps a JSON-over-HTTPS backend for mobile sign-in and account data. Each public suspend
 * function builds a request path, passes it to the private call helper, and maps the returned
 * JSONObject into the app's model types. Sign-in starts with exchange, which yields an access
 * token. Every other public function takes that token and sends it as a Bearer header. Failures
 * surface as thrown exceptions, not result values, so callers must catch them, and the IO
 * dispatcher inside call lets callers invoke these from any coroutine.
 */
package rs.galrezo.android

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object AccountApi {
    /**
     * Each endpoint path, including its own query string, is appended directly to this root.
     */
    private val ROOT get() = apiHost("https://app-backend.example")

    /**
     * Returns the parsed body only when the status is 2xx and the body has "ok": true; every other
     * outcome throws through error(), which raises IllegalStateException. A null body means GET,
     * and any non-null body, even an empty JSONObject, means POST.
     */
    private suspend fun call(
        path: String,
        token: String? = null,
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val conn = URL(ROOT + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            // The match is a substring test, so any path containing the statistics action gets the
            // 35-second read timeout and all others get 25 seconds.
            conn.readTimeout = if (path.contains("action=ticket_stats")) 35_000 else 25_000
            // Redirects are not followed, so a 3xx reply is treated like any other non-2xx status
            // and ends in an exception.
            conn.instanceFollowRedirects = false
            conn.requestMethod = if (body == null) "GET" else "POST"
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body must be written before responseCode is read, because reading the code
                // completes the request.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // errorStream may be null, which leaves the text empty; only the first 300,000
            // characters are kept.
            val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText().take(300_000) }
                .orEmpty()
            // Parsing runs before the 401 check, so a 401 with a non-JSON body reports the no-JSON
            // message rather than the session-expired one.
            val json = runCatching { JSONObject(text) }.getOrNull()
                ?: error("Server nije vratio JSON (HTTP $status).")
            if (status == 401) error("Sesija je istekla. Prijavi se ponovo.")
            // A 2xx reply whose ok flag is missing or false still fails; the server's message is
            // used, falling back to text such as "HTTP 500".
            if (status !in 200..299 || !json.optBoolean("ok")) {
                error(json.optString("message", "HTTP $status"))
            }
            json
        } finally {
            // Runs on success and on every thrown error, so the connection is always released.
            conn.disconnect()
        }
    }

    /**
     * POSTs the authorization code, state and PKCE code_verifier, then returns the access token
     * paired with the profile. A missing access_token or user id throws JSONException.
     */
    suspend fun exchange(code: String, state: String, verifier: String): Pair<String, MobileProfile> {
        val json = call("/api/mobile-auth.php?action=exchange", body = JSONObject().apply {
            put("code", code)
            put("state", state)
            put("code_verifier", verifier)
        })
        val user = json.getJSONObject("user")
        return json.getString("access_token") to MobileProfile(
            user.getInt("id"),
            user.optString("name"),
            user.optString("email"),
        )
    }

    suspend fun me(token: String): MobileProfile {
        val user = call("/api/mobile-auth.php?action=me", token).getJSONObject("user")
        return MobileProfile(
            user.getInt("id"),
            user.optString("name"),
            user.optString("email"),
        )
    }

    suspend fun logout(token: String) {
        // The empty object exists only to make call use POST.
        call("/api/mobile-auth.php?action=logout", token, JSONObject())
    }

    /**
     * Non-object entries in the ticket array or its picks list are skipped, not treated as
     * failures. A pick without its own sport inherits the ticket's sport. Score fields need the
     * has/isNull test because optInt would turn a missing or null score into 0.
     */
    private fun savedRows(saved: JSONArray): List<RemoteTicket> =
        (0 until saved.length()).mapNotNull { index ->
        val item = saved.optJSONObject(index) ?: return@mapNotNull null
        val picksJson = item.optJSONArray("picks") ?: JSONArray()
        val picks = (0 until picksJson.length()).mapNotNull { pickIndex ->
            val pick = picksJson.optJSONObject(pickIndex) ?: return@mapNotNull null
            RemotePick(
                home = pick.optString("home"),
                away = pick.optString("away"),
                league = pick.optString("league"),
                tipCode = pick.optString("tip_code"),
                tipName = pick.optString("tip_name"),
                modelScore = pick.optDouble("model_score", 0.0),
                result = pick.optString("result", "pending"),
                ftHome = if (pick.has("ft_home") && !pick.isNull("ft_home")) pick.optInt("ft_home") else null,
                ftAway = if (pick.has("ft_away") && !pick.isNull("ft_away")) pick.optInt("ft_away") else null,
                htHome = if (pick.has("ht_home") && !pick.isNull("ht_home")) pick.optInt("ht_home") else null,
                htAway = if (pick.has("ht_away") && !pick.isNull("ht_away")) pick.optInt("ht_away") else null,
                sport = Sports.normalize(pick.optString("sport", item.optString("sport"))),
                actual = pick.optDouble("actual", Double.NaN).takeIf { it.isFinite() },
            )
        }
            // count is the number of picks that parsed, not a server value. A missing or
            // non-numeric estimate becomes NaN, and takeIf turns that into null.
            RemoteTicket(
                id = item.optInt("id"),
                date = item.optString("generated_at"),
                status = item.optString("status"),
                pairs = picks.size,
                estimate = item.optDouble("estimate", Double.NaN).takeIf { it.isFinite() },
                picks = picks,
                sport = Sports.normalize(item.optString("sport")),
            )
        }

    /**
     * The id comes from fstr_id, and missing fields become 0 or an empty string.
     */
    private fun dailyRows(arr: JSONArray): List<RemoteDailyTicket> =
        (0 until arr.length()).mapNotNull { index ->
        val item = arr.optJSONObject(index) ?: return@mapNotNull null
            RemoteDailyTicket(
                id = item.optInt("fstr_id"),
                date = item.optString("date"),
                status = item.optString("status"),
                url = item.optString("url"),
            )
        }

    /**
     * Fetches everything the account screen needs in one request; every list falls back to empty
     * when its key is absent.
     */
    suspend fun dashboard(token: String): AccountDashboard {
        val json = call("/api/mobile-account.php?action=dashboard&sports=all", token)
        val user = json.getJSONObject("user")
        val tipsJson = json.optJSONArray("tip_options") ?: JSONArray()
        // A tip whose bt_id is missing (optInt gives 0) or whose code is blank is dropped by the
        // filter below.
        val tips = (0 until tipsJson.length()).mapNotNull { index ->
            val tip = tipsJson.optJSONObject(index) ?: return@mapNotNull null
            RemoteTip(tip.optInt("bt_id"), tip.optString("bt_code"), tip.optString("bt_name"))
        }.filter { it.id > 0 && it.code.isNotBlank() }
        val presetJson = json.optJSONArray("generator_preset")
        // preset stays null when the key is absent, which differs from an empty list; non-numeric
        // entries become 0.
        val preset = presetJson?.let { array -> List(array.length()) { index -> array.optInt(index) } }
        val saved = savedRows(json.optJSONArray("saved_tickets") ?: JSONArray())
        val daily = dailyRows(json.optJSONArray("history") ?: JSONArray())
        return AccountDashboard(
            profile = MobileProfile(user.getInt("id"), user.optString("name"), user.optString("email")),
            preferences = DailyPreferences.from(json.optJSONObject("preferences") ?: JSONObject()),
            tipOptions = tips,
            presetIds = preset,
            tickets = saved,
            dailyHistory = daily,
        )
    }

    suspend fun savedPage(token: String, offset: Int): HistoryPage<RemoteTicket> {
        // Offsets must be non-negative multiples of 20, such as 0, 20 or 40; an offset of 30
        // throws IllegalArgumentException before any request is sent.
        require(offset >= 0 && offset % ACCOUNT_PAGE_SIZE == 0)
        val json = call("/api/mobile-account.php?action=saved_page&offset=$offset&sports=all", token)
        return HistoryPage(
            items = savedRows(json.optJSONArray("items") ?: JSONArray()),
            hasMore = json.optBoolean("has_more"),
        )
    }

    suspend fun dailyPage(token: String, offset: Int): HistoryPage<RemoteDailyTicket> {
        // Same paging rule as savedPage.
        require(offset >= 0 && offset % ACCOUNT_PAGE_SIZE == 0)
        val json = call("/api/mobile-account.php?action=daily_page&offset=$offset", token)
        return HistoryPage(dailyRows(json.optJSONArray("items") ?: JSONArray()), json.optBoolean("has_more"))
    }

    suspend fun statistics(token: String): TicketStatistics {
        // This action name is what triggers the longer read timeout in call.
        val json = call("/api/mobile-account.php?action=ticket_stats&sports=all", token)
        return TicketStatistics(
            saved = TicketStats.from(json.optJSONObject("saved") ?: JSONObject()),
            daily = TicketStats.from(json.optJSONObject("daily") ?: JSONObject()),
        )
    }

    suspend fun dailyDetail(token: String, runId: Int): DailyTicketDetail {
        // Rejects non-positive ids before sending a request.
        require(runId > 0)
        val json = call("/api/mobile-account.php?action=daily_detail&run_id=$runId", token)
        val ticket = json.getJSONObject("ticket")
        val itemsJson = ticket.optJSONArray("items") ?: JSONArray()
        val items = (0 until itemsJson.length()).mapNotNull { index ->
            val item = itemsJson.optJSONObject(index) ?: return@mapNotNull null
            val match = item.optString("match")
            // Splits at the first spaced en dash or hyphen, so "A - B" gives home "A" and away
            // "B"; text without a separator becomes home, with an empty away.
            val parts = match.split(" – ", " - ", limit = 2)
            // Daily items carry a single tip field, so it fills both tipCode and tipName.
            RemotePick(
                home = parts.getOrElse(0) { match },
                away = parts.getOrElse(1) { "" },
                league = item.optString("league"),
                tipCode = item.optString("tip"),
                tipName = item.optString("tip"),
                modelScore = item.optDouble("score", 0.0),
                result = item.optString("result", "pending"),
                ftHome = if (item.has("ft_home") && !item.isNull("ft_home")) item.optInt("ft_home") else null,
                ftAway = if (item.has("ft_away") && !item.isNull("ft_away")) item.optInt("ft_away") else null,
                htHome = if (item.has("ht_home") && !item.isNull("ht_home")) item.optInt("ht_home") else null,
                htAway = if (item.has("ht_away") && !item.isNull("ht_away")) item.optInt("ht_away") else null,
            )
        }
        // With no outcome object, the status defaults to "pending" and every count to 0.
        val summary = ticket.optJSONObject("outcome") ?: JSONObject()
        return DailyTicketDetail(
            id = runId,
            date = json.optString("day"),
            status = json.optString("status"),
            estimate = ticket.optDouble("pass_estimate", Double.NaN).takeIf { it.isFinite() },
            picks = items,
            outcomeStatus = summary.optString("status", "pending"),
            won = summary.optInt("won"),
            lost = summary.optInt("lost"),
            voidCount = summary.optInt("void"),
            pending = summary.optInt("pending"),
        )
    }

    /**
     * Sends the codes as a JSON array under "codes"; nothing is returned beyond success or an
     * exception.
     */
    suspend fun savePreset(token: String, codes: List<String>) {
        call(
            "/api/mobile-account.php?action=preset_save",
            token,
            JSONObject().put("codes", JSONArray(codes)),
        )
    }

    suspend fun savePreferences(token: String, preferences: DailyPreferences) {
        call("/api/mobile-account.php?action=preferences_save", token, JSONObject().put("preferences", preferences.json()))
    }

    /**
     * Returns the server's ticket_id for the stored draft; a reply without it throws
     * JSONException.
     */
    suspend fun saveDraft(token: String, draft: String): Int {
        val json = call("/api/mobile-account.php?action=draft_save", token, JSONObject().put("draft_token", draft))
        return json.getInt("ticket_id")
    }
}
