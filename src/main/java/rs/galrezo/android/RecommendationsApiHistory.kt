/*
 * Fetches one page of the user's daily ticket history from the server, on the IO dispatcher and
 * with a bearer token. Inputs are checked before any network work. The reply must be a JSON object
 * whose "ok" is true. Its "tickets" array goes through parseDailyTicket, and "has_more" tells the
 * caller whether another page can be requested.
 */
package rs.galrezo.android

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun fetchHistoryPage(page: Int, token: String): DailyHistoryPage {
    // Pages outside 1 to 1000 throw IllegalArgumentException here, before any connection is
    // opened.
    require(page in 1..1000) { "Neispravna stranica istorije." }
    // The token must be exactly 64 hex characters; a 63-character or non-hex token fails with the
    // re-login message.
    require(token.matches(Regex("[0-9a-fA-F]{64}"))) { "Prijava je istekla. Prijavi se ponovo." }

    return withContext(Dispatchers.IO) {
        val url = URL(apiHost("https://api-host.example") + "/api/mobile-daily-history.php?page=$page")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 7000
            readTimeout = 25000
            // Redirects are not followed, so a 3xx reply takes the error-stream path and then
            // fails the status check below.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
        }

        try {
            val status = connection.responseCode
            // errorStream can be null; orEmpty then yields empty text, which JSONObject rejects,
            // so json becomes null.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // The response body is capped so a huge reply cannot exhaust memory.
            val rawResponse = stream?.bufferedReader()?.use { it.readText().take(350_000) }.orEmpty()
            val json = runCatching { JSONObject(rawResponse) }.getOrNull()
            // A non-2xx status, an unparseable body or a missing or false "ok" all throw, using
            // the server's non-blank "message" when there is one.
            if (status !in 200..299 || json?.optBoolean("ok") != true) {
                throw IllegalStateException(
                    json?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Istorija trenutno nije dostupna (HTTP $status)."
                )
            }

            val data = json ?: throw IllegalStateException("Neispravan odgovor servera.")
            val ticketsArray = data.optJSONArray("tickets") ?: throw IllegalStateException("Nedostaju podaci istorije.")
            val parsedTickets = buildList {
                for (index in 0 until ticketsArray.length()) {
                    // Non-object entries are skipped and null parse results dropped, so a page can
                    // hold fewer tickets than the array.
                    val ticketJson = ticketsArray.optJSONObject(index) ?: continue
                    parseDailyTicket(ticketJson)?.let(::add)
                }
            }

            DailyHistoryPage(tickets = parsedTickets, hasMore = data.optBoolean("has_more", false))
        } finally {
            // Runs after success and after every throw above.
            connection.disconnect()
        }
    }
}
