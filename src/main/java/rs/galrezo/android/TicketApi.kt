/*
 * Calls a JSON HTTP API to fetch tip options and generated tickets, and turns the responses into
 * TipOption and TicketResult values. loadOptions and generate both go through request, which runs
 * the blocking connection on the IO dispatcher. request turns non-2xx statuses, oversized or
 * non-JSON bodies, DNS failures and timeouts into IllegalStateException. generate checks the pair
 * count, sends a JSON body, checks the server's ok flag and the ticket's sport, then passes the
 * ticket object to fromJson. fromJson can also rebuild a result from stored raw JSON.
 */
package rs.galrezo.android

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TicketApi {
    private val HOST get() = apiHost("https://api-host.example")

    @Throws(JSONException::class)
    suspend fun loadOptions(sport: String = "football"): List<TipOption> {
        // Any sport other than "basketball" uses the plain path, so an unknown sport gets football
        // options.
        val path = if (sport == "basketball") "/api/options.php?sport=basketball" else "/api/options.php"
        val data = JSONObject(request(path))
        // A missing "ok" field counts as failure because the default is false.
        if (!data.optBoolean("ok", false)) throw IllegalStateException("Tipovi nisu dostupni.")
        val arr = data.optJSONArray("types") ?: throw IllegalStateException("API za tipove nema listu 'types'.")
        val result = mutableListOf<TipOption>()
        for (i in 0 until arr.length()) {
            // Non-object entries and blank codes are skipped instead of failing the whole list. A
            // blank name falls back to the code, so {"code":"1X"} gives the name "1X".
            val item = arr.optJSONObject(i) ?: continue
            val code = item.optString("code").trim()
            if (code.isBlank()) continue
            result += TipOption(code, item.optString("name").ifBlank { code }, item.optString("group"))
        }
        // An empty list after filtering is an error, so callers never receive an empty option
        // list.
        if (result.isEmpty()) throw IllegalStateException("Server nije vratio nijedan aktivan tip. Proveri /api/options.php.")
        return result
    }

    @Throws(JSONException::class)
    suspend fun generate(
        count: Int,
        minScore: Int,
        period: String,
        mode: String,
        types: List<String>,
        authToken: String? = null,
        sport: String = "football",
        side: String = "any",
    ): TicketResult {
        // The count limit depends on the sport. A count of 7 passes for football but throws
        // IllegalArgumentException for basketball, before any network call.
        val basketball = sport == "basketball"
        if (basketball) {
            require(count in 2..6) { "Broj parova za košarku mora biti između 2 i 6." }
        } else {
            require(count in 2..10) { "Broj parova mora biti između 2 i 10." }
        }
        // "sport" and "side" are sent only for basketball; football payloads leave out both keys.
        val payload = JSONObject().apply {
            if (basketball) {
                put("sport", "basketball")
                // Unknown sides fall back to "any"
                put("side", if (listOf("any", "over", "under").contains(side)) side else "any")
            }
            put("count", count)
            put("min_score", minScore)
            put("period", period)
            put("mode", mode)
            put("types", JSONArray(types))
        }
        val json = JSONObject(request("/api/mobile-generator.php", payload.toString(), authToken))
        // When ok is false, the server's own "message" is used in place of the generic text.
        if (!json.optBoolean("ok", false)) throw IllegalStateException(json.optString("message", "Generisanje nije uspelo."))
        val ticketJson = json.optJSONObject("ticket") ?: throw IllegalStateException("Nedostaje tiket.")
        // Rejects a response where the server ignored the basketball request and returned a ticket
        // without sport "basketball".
        if (basketball && ticketJson.optString("sport") != "basketball") {
            throw IllegalStateException("Server još nema košarkaški generator za aplikaciju. Pokušaj kasnije.")
        }
        // A ticket with no sport field is marked as football before parsing.
        if (!ticketJson.has("sport")) ticketJson.put("sport", "football")
        // Serialising the object back to a string lets generate reuse fromJson. draftToken comes
        // from the outer response, and a blank value becomes null.
        return fromJson(ticketJson.toString()).copy(draftToken = json.optString("draft_token").ifBlank { null })
    }

    @Throws(JSONException::class)
    fun fromJson(raw: String): TicketResult {
        // A missing picks array or summary becomes an empty container, so only unparsable raw text
        // throws here.
        val ticket = JSONObject(raw)
        val picksArr = ticket.optJSONArray("picks") ?: JSONArray()
        val summary = ticket.optJSONObject("summary") ?: JSONObject()
        val picks = mutableListOf<TicketPick>()
        for (i in 0 until picksArr.length()) {
            val pick = picksArr.optJSONObject(i) ?: continue
            // Optional text fields map JSON null to "" and are cut to a fixed length. For example,
            // a 100-character player name keeps its first 80 characters.
            picks += TicketPick(
                home = pick.optString("home"),
                away = pick.optString("away"),
                league = pick.optString("league"),
                kickoff = pick.optString("kickoff"),
                tipCode = pick.optString("tip_code"),
                tipName = pick.optString("tip_name"),
                modelScore = pick.optDouble("model_score", 0.0),
                fixtureUrl = pick.optString("fixture_url"),
                player = if (pick.isNull("player")) "" else pick.optString("player").take(80),
                team = if (pick.isNull("team")) "" else pick.optString("team").take(80),
                market = if (pick.isNull("market")) "" else pick.optString("market").take(60),
                kickoffLabel = if (pick.isNull("kickoff_label")) "" else pick.optString("kickoff_label").take(20),
                confidenceLabel = if (pick.isNull("confidence_label")) "" else pick.optString("confidence_label").take(20),
            )
        }
        // An absent, NaN or infinite estimate becomes null.
        val estimate = summary.optDouble("ticket_model_estimate", Double.NaN).takeIf { !it.isNaN() && it.isFinite() }
        // rawJson keeps the exact input string, so the result can be parsed again later with
        // fromJson.
        return TicketResult(
            picks = picks,
            probability = estimate,
            generatedAt = ticket.optString("generated_at"),
            rawJson = raw,
            sport = Sports.normalize(ticket.optString("sport")),
        )
    }

    private suspend fun request(path: String, postData: String? = null, authToken: String? = null): String = withContext(Dispatchers.IO) {
        val conn = (URL(HOST + path).openConnection() as HttpURLConnection).apply {
            requestMethod = if (postData == null) "GET" else "POST"
            connectTimeout = 10_000
            readTimeout = 30_000
            // Redirects are not followed, so a 3xx status is reported as an error below.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            if (authToken != null) setRequestProperty("Authorization", "Bearer $authToken")
            setRequestProperty("User-Agent", "GalreZo-Android/1.0.8")
        }
        try {
            if (postData != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body must be written before responseCode is read, because reading the status
                // completes the request.
                conn.outputStream.use { it.write(postData.toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // errorStream can be null, and then the response is an empty string.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The body is parsed once here, and the result is used both for the error message and
            // for the JSON check.
            val parsed = runCatching { JSONObject(response) }.getOrNull()
            if (status !in 200..299) {
                val serverMessage = parsed?.optString("message", "")?.trim().orEmpty()
                // For example, a 404 with no "message" throws "HTTP 404: " followed by the
                // endpoint hint, and a 301 gets the redirect text.
                val fallback = when (status) {
                    404 -> "PHP endpoint nije pronađen na serveru: $path. Proveri da li je fajl postavljen."
                    405 -> "Server odbija HTTP metodu na $path. Proveri POST i rewrite pravila."
                    419 -> "Sesija servera je istekla."
                    429 -> "Previše pokušaja. Pokušaj ponovo za nekoliko minuta."
                    502, 503, 504 -> "Generator ili veza između sajtova nisu trenutno dostupni."
                    else -> if (status in 300..399) "API zahtev je preusmeren (HTTP $status); proveri adresu domena." else "Server je vratio HTTP $status."
                }
                throw IllegalStateException("HTTP $status: ${serverMessage.ifBlank { fallback }}")
            }
            // The size limit counts characters and is checked only after the whole body has been
            // read.
            if (response.length > 300_000) throw IllegalStateException("Prevelik odgovor servera ($path).")
            if (parsed == null) throw IllegalStateException("API $path nije vratio JSON. Proveri PHP greške i rewrite pravila na serveru.")
            response
        } catch (error: UnknownHostException) {
            // Network failures are rethrown with the original exception as the cause. Other
            // exceptions, including the IllegalStateExceptions above, pass through unchanged.
            throw IllegalStateException("Nema veze sa domenom api-host.example. Proveri internet/DNS.", error)
        } catch (error: SocketTimeoutException) {
            throw IllegalStateException("Server nije odgovorio na vreme. Pokušaj ponovo.", error)
        } finally {
            // The connection is closed on every path, including when an exception is thrown.
            conn.disconnect()
        }
    }
}
