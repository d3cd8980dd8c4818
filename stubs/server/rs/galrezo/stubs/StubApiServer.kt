// Stand-in for the app's web API (stubs/, not the real backend): every path the app calls, on one
// local port, computed from a small in-memory catalogue, fixture list and per-user account state.
// start() points the app's hosts at it through the system property galrezo.api.base.
package rs.galrezo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StubApiServer private constructor(private val http: HttpServer) {
    val port: Int get() = http.address.port

    /** Telemetry bodies received, erase requests included. */
    val events = CopyOnWriteArrayList<JSONObject>()
    /** Drafts saved to accounts. */
    @Volatile var draftsSaved = 0
    /** The last generator request body. */
    @Volatile var lastGenerateRequest: JSONObject? = null
    /** Version code the update feed announces (the app is 8), and its download address. */
    @Volatile var feedVersionCode = 8
    @Volatile var feedApkUrl: String? = null
    /** options.php answers an empty type list while set. */
    @Volatile var emptyCatalogue = false
    /** The next reply is this text, not JSON, with HTTP 500. */
    /** A non-JSON reply (body) for the next request to the given path, answered with status 500. */
    @Volatile var rawReplyOnce: Pair<String, String>? = null

    private class User(val id: Int, val name: String, val email: String) {
        var preferences = JSONObject()
        var presetIds: List<Int>? = null
        val saved = mutableListOf<JSONObject>()
        val pushTokens = linkedSetOf<String>()
    }

    private val users = mutableMapOf<String, User>()
    private val logins = mutableMapOf<String, String>() // state -> challenge
    private val codes = mutableMapOf<String, Pair<String, String>>() // code -> state, challenge
    private val drafts = mutableMapOf<String, JSONObject>()
    private var nextTicketId = 1000
    private val random = SecureRandom()

    private fun today(plus: Long = 0) = LocalDate.now(ZoneId.of("Europe/Belgrade")).plusDays(plus).toString()

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // Catalogue: (code, name, group)
    private val footballTips = listOf(
        Triple("1", "Domaćin pobeđuje", "ishod"), Triple("X", "Nerešeno", "ishod"), Triple("2", "Gost pobeđuje", "ishod"),
        Triple("1X", "Domaćin ili nerešeno", "ishod"), Triple("X2", "Gost ili nerešeno", "ishod"),
        Triple("GG", "Oba tima daju gol", "golovi"), Triple("NG", "Bar jedan tim ne daje gol", "golovi"),
        Triple("3+", "Tri ili više golova", "golovi"), Triple("0-2", "Najviše dva gola", "golovi"),
    )
    private val basketballTips = listOf(
        Triple("P20+", "Igrač postiže 20+ poena", "player"), Triple("R8+", "Igrač ima 8+ skokova", "player"),
        Triple("A6+", "Igrač ima 6+ asistencija", "player"), Triple("UK", "Ukupno poena na utakmici", "game"),
    )
    private val clubs = listOf("Partizan", "Zvezda", "Vojvodina", "Čukarički", "TSC", "Radnički", "Napredak", "Spartak",
        "Mladost", "Novi Pazar", "IMT", "Železničar", "OFK Beograd", "Radnik", "Jedinstvo", "Tekstilac")
    private val players = listOf("Marko Jović", "Nikola Petrović", "Luka Ilić", "Stefan Marić", "Ognjen Kostić", "Filip Lazić")

    /** Fixtures: (sport, day offset, home, away); days 0 and 1. */
    private val fixtures = (0 until 20).map { i -> listOf("football", (i % 2).toString(), clubs[i % 16], clubs[(i * 5 + 3) % 16]) } +
        (0 until 10).map { i -> listOf("basketball", (i % 2).toString(), clubs[(i + 4) % 16] + " KK", clubs[(i * 3 + 1) % 16] + " KK") }

    /** A fixed model score per fixture and tip, from 50 to 94. */
    private fun scoreOf(fixture: Int, tip: String) = 50.0 + ((fixture * 31 + tip.hashCode()).mod(45))

    private fun generate(body: JSONObject): JSONObject {
        lastGenerateRequest = body
        val sport = if (body.optString("sport") == "basketball") "basketball" else "football"
        val count = body.optInt("count")
        if (count !in 2..10) return fail("Broj parova mora biti između 2 i 10.")
        val types = body.optJSONArray("types")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
        if (types.isEmpty()) return fail("Izaberi barem jedan tip.")
        val minScore = body.optInt("min_score", 50)
        val days = when (body.optString("period")) { "tomorrow" -> setOf(1); "next24" -> setOf(0, 1); else -> setOf(0) }
        val side = body.optString("side", "any")
        val tips = if (sport == "basketball") basketballTips else footballTips
        val perFixture = fixtures.indices.filter { fixtures[it][0] == sport && fixtures[it][1].toInt() in days }.mapNotNull { f ->
            tips.filter { it.first in types }
                .map { it to scoreOf(f, it.first) + if (side == "over") 1 else 0 }
                .filter { it.second >= minScore }
                .maxByOrNull { it.second }?.let { f to it }
        }
        val chosen = (if (body.optString("mode") == "random") perFixture.shuffled() else perFixture.sortedByDescending { it.second.second }).take(count)
        val picks = JSONArray()
        chosen.forEach { (f, best) ->
            val (tip, score) = best
            val fixture = fixtures[f]
            picks.put(JSONObject().put("home", fixture[2]).put("away", fixture[3]).put("league", if (sport == "basketball") "KLS" else "Super liga")
                .put("kickoff", today(fixture[1].toLong()) + "T18:00:00").put("tip_code", tip.first)
                .put("tip_name", if (tip.third == "player") "${players[f % players.size]} · ${tip.second}" else tip.second)
                .put("model_score", score).put("fixture_url", "https://ticket-app.example/utakmica/$f")
                .put("player", if (tip.third == "player") players[f % players.size] else JSONObject.NULL)
                .put("kickoff_label", if (fixture[1] == "0") "Danas 18:00" else "Sutra 18:00"))
        }
        val estimate = chosen.fold(100.0) { acc, it -> acc * it.second.second / 100.0 }
        val ticket = JSONObject().put("sport", sport).put("generated_at", LocalDate.now().toString() + " 12:00").put("picks", picks)
            .put("summary", JSONObject().put("ticket_model_estimate", if (chosen.isEmpty()) JSONObject.NULL else estimate))
        val draft = hex(16)
        drafts[draft] = ticket
        return ok().put("draft_token", draft).put("ticket", ticket)
    }

    private fun savedTicket(id: Int, date: String, status: String, picks: JSONArray, sport: String = "football") =
        JSONObject().put("id", id).put("generated_at", date).put("status", status).put("sport", sport).put("picks", picks)
            .put("estimate", (0 until picks.length()).fold(100.0) { acc, i -> acc * picks.getJSONObject(i).optDouble("model_score") / 100.0 })

    /** A user starts with 25 settled and pending tickets, so the saved list has a second page. */
    private fun newUser(id: Int): User = User(id, "Korisnik $id", "korisnik$id@example.com").also { user ->
        repeat(25) { n ->
            val picks = JSONArray((0 until 2).map { k ->
                JSONObject().put("home", clubs[(n + k) % 16]).put("away", clubs[(n + k + 7) % 16]).put("league", "Super liga")
                    .put("tip_code", footballTips[(n + k) % 9].first).put("tip_name", footballTips[(n + k) % 9].second)
                    .put("model_score", scoreOf(n + k, "GG")).put("result", listOf("won", "lost", "pending")[(n + k) % 3])
            })
            user.saved += savedTicket(nextTicketId++, today(-1L - n), listOf("won", "lost", "pending", "void")[n % 4], picks)
        }
    }

    /** Published daily runs, newest first: ids 101 to 124. */
    private val dailyRuns = (0 until 24).map { n -> JSONObject().put("fstr_id", 124 - n).put("date", today(-n.toLong())).put("status", if (n == 0) "pending" else listOf("won", "lost", "void")[n % 3]).put("url", "https://ticket-app.example/tiket/${124 - n}") }

    fun dailyRunIds(): List<Int> = dailyRuns.map { it.getInt("fstr_id") }

    private fun legs(seed: Int, date: String) = JSONArray((0 until 3).map { k ->
        JSONObject().put("position", k + 1).put("home", clubs[(seed + k) % 16]).put("away", clubs[(seed + k + 5) % 16]).put("league", "Super liga")
            .put("kickoff", "${date}T18:00:00").put("tip_code", listOf("1", "GG", "3+")[k]).put("tip_name", footballTips[listOf(0, 5, 7)[k]].second)
            .put("score", scoreOf(seed + k, "1")).put("status", if (seed % 2 == 0) "won" else "pending")
    })

    private fun publishedTicket(id: Int, date: String, link: String) = JSONObject().put("id", id).put("date", date).put("title", "Pametan tiket dana")
        .put("status", "pending").put("total_odds", 3.45).put("estimate", 61.5).put("link", link).put("legs", legs(id, date))

    private fun account(user: User, action: String, query: Map<String, String>, body: JSONObject?): JSONObject = when (action) {
        "dashboard" -> ok().put("user", profile(user)).put("preferences", user.preferences).put("tip_options", tipOptions())
            .put("saved_tickets", JSONArray(user.saved.take(20))).put("history", JSONArray(dailyRuns.take(20)))
            .also { json -> user.presetIds?.let { json.put("generator_preset", JSONArray(it)) } }
        "saved_page", "daily_page" -> {
            val all = if (action == "saved_page") user.saved else dailyRuns
            val offset = query["offset"]?.toIntOrNull() ?: 0
            ok().put("items", JSONArray(all.drop(offset).take(20))).put("has_more", all.size > offset + 20)
        }
        "ticket_stats" -> ok().put("saved", stats(user.saved.map { it.getString("status") })).put("daily", stats(dailyRuns.map { it.getString("status") }))
        "daily_detail" -> {
            val run = dailyRuns.firstOrNull { it.getInt("fstr_id") == query["run_id"]?.toIntOrNull() }
            if (run == null) fail("Dnevni tiket nije pronađen.") else {
                val items = JSONArray((0 until 3).map { k ->
                    JSONObject().put("match", "${clubs[k + 2]} - ${clubs[k + 9]}").put("league", "Super liga").put("tip", footballTips[k].first)
                        .put("score", scoreOf(k, "1")).put("result", run.getString("status"))
                })
                val s = run.getString("status")
                ok().put("day", run.getString("date")).put("status", s).put("ticket", JSONObject().put("pass_estimate", 58.2).put("items", items)
                    .put("outcome", JSONObject().put("status", s).put("won", if (s == "won") 3 else 1).put("lost", if (s == "lost") 1 else 0)
                        .put("void", if (s == "void") 1 else 0).put("pending", if (s == "pending") 2 else 0)))
            }
        }
        "preset_save" -> {
            val codes = body?.optJSONArray("codes") ?: JSONArray()
            val ids = (0 until codes.length()).mapNotNull { i -> footballTips.indexOfFirst { it.first == codes.optString(i) }.takeIf { it >= 0 }?.plus(1) }
            if (ids.isEmpty()) fail("Izaberi barem jedan poznat tip.") else ok().also { user.presetIds = ids }
        }
        "preferences_save" -> {
            val p = body?.optJSONObject("preferences")
            if (p == null || p.optInt("min_probability") !in 1..100 || p.optInt("send_hour") !in 0..23) fail("Neispravna podešavanja.")
            else ok().also { user.preferences = p }
        }
        "draft_save" -> {
            val ticket = drafts.remove(body?.optString("draft_token").orEmpty())
            if (ticket == null) fail("Nacrt tiketa nije pronađen ili je već sačuvan.") else {
                val id = nextTicketId++
                user.saved.add(0, savedTicket(id, ticket.getString("generated_at"), "pending", JSONArray((0 until ticket.getJSONArray("picks").length()).map {
                    ticket.getJSONArray("picks").getJSONObject(it).put("result", "pending")
                }), ticket.getString("sport")))
                draftsSaved++
                ok().put("ticket_id", id)
            }
        }
        else -> fail("Nepoznata akcija.")
    }

    private fun stats(statuses: List<String>): JSONObject {
        val won = statuses.count { it == "won" }
        val lost = statuses.count { it == "lost" }
        return JSONObject().put("won", won).put("lost", lost).put("pending", statuses.count { it == "pending" })
            .put("void", statuses.count { it == "void" }).put("total", statuses.size).put("settled", won + lost)
            .put("rate", if (won + lost == 0) JSONObject.NULL else won * 100.0 / (won + lost))
    }

    private fun tipOptions() = JSONArray(footballTips.mapIndexed { i, t -> JSONObject().put("bt_id", i + 1).put("bt_code", t.first).put("bt_name", t.second) })

    private fun profile(user: User) = JSONObject().put("id", user.id).put("name", user.name).put("email", user.email)

    private fun ok() = JSONObject().put("ok", true)

    private fun fail(message: String, status: Int = 400) = JSONObject().put("ok", false).put("message", message).put("http_status", status)

    /** Signs a new test user in directly and returns a valid bearer token. */
    @Synchronized
    fun issueToken(): String = hex(32).also { users[it] = newUser(users.size + 1) }

    @Synchronized fun savedCount(token: String): Int = users.getValue(token).saved.size
    @Synchronized fun presetOf(token: String): List<Int> = users.getValue(token).presetIds.orEmpty()
    @Synchronized fun preferencesOf(token: String): JSONObject = users.getValue(token).preferences
    @Synchronized fun pushTokensOf(token: String): Set<String> = users.getValue(token).pushTokens

    @Synchronized
    private fun answer(path: String, query: Map<String, String>, body: JSONObject?, bearer: String?, ex: HttpExchange): JSONObject {
        val user = bearer?.let { users[it] }
        val signedIn = path in setOf("/api/mobile-account.php", "/api/mobile-notifications.php", "/api/mobile-recommendations.php", "/api/mobile-daily-history.php") ||
            (path == "/api/mobile-auth.php" && query["action"] in setOf("me", "logout"))
        if (signedIn && user == null) return fail("Sesija je istekla.", 401)
        return when (path) {
            "/api/options.php" -> ok().put("types", if (emptyCatalogue) JSONArray() else JSONArray(
                (if (query["sport"] == "basketball") basketballTips else footballTips).map { JSONObject().put("code", it.first).put("name", it.second).put("group", it.third) }))
            "/api/mobile-generator.php" -> generate(body ?: JSONObject())
            "/api/mobile-auth.php" -> when (query["action"]) {
                "start" -> {
                    val state = query["state"].orEmpty()
                    val challenge = query["code_challenge"].orEmpty()
                    if (state.isBlank() || challenge.isBlank() || query["code_challenge_method"] != "S256") return fail("Neispravan zahtev za prijavu.")
                    val code = hex(16)
                    codes[code] = state to challenge
                    ex.responseHeaders.add("Location", "${query["redirect_uri"] ?: "galrezo://auth"}?code=$code&state=$state")
                    JSONObject().put("http_status", 302)
                }
                "exchange" -> {
                    val (state, challenge) = codes.remove(body?.optString("code").orEmpty()) ?: return fail("Kod za prijavu nije važeći.")
                    val verifier = body?.optString("code_verifier").orEmpty()
                    val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                    if (state != body?.optString("state") || expected != challenge) return fail("PKCE provera nije uspela.")
                    val token = issueToken()
                    ok().put("access_token", token).put("user", profile(users.getValue(token)))
                }
                "me" -> ok().put("user", profile(user!!))
                "logout" -> ok().also { users.remove(bearer) }
                else -> fail("Nepoznata akcija.")
            }
            "/api/mobile-account.php" -> account(user!!, query["action"].orEmpty(), query, body)
            "/api/mobile-notifications.php" -> {
                val token = body?.optString("fcm_token").orEmpty()
                when {
                    token.isBlank() -> fail("Nedostaje token uređaja.")
                    body?.optString("action") == "register" -> ok().also { user!!.pushTokens += token }
                    body?.optString("action") == "unregister" -> ok().also { user!!.pushTokens -= token }
                    else -> fail("Nepoznata akcija.")
                }
            }
            "/api/mobile-telemetry.php" ->
                if (body?.optString("install_id").orEmpty().matches(Regex("[a-f0-9]{32}"))) ok().also { events += body } else fail("Neispravan događaj.")
            "/api/mobile-recommendations.php" -> {
                val day = query["day"]?.toIntOrNull() ?: 0
                val date = today(day.toLong())
                val items = (0 until 6).map { i ->
                    val f = i * 2 + day
                    JSONObject().put("id", 500 + f).put("home", fixtures[f][2]).put("away", fixtures[f][3]).put("league", "Super liga")
                        .put("kickoff", "${date}T18:00:00").put("tip_code", footballTips[i].first).put("tip_name", footballTips[i].second)
                        .put("score", scoreOf(f, footballTips[i].first)).put("status", "pending").put("url", "https://site-one.example/mec/$f").put("tipster", "Model")
                }
                ok().put("day", date).put("groups", JSONObject().put("recommendations", JSONArray(items.take(3))).put("favorites", JSONArray(items.drop(3)))
                    .put("ai_tips", JSONArray()).put("ai_tickets", JSONArray(listOf(JSONObject(items[0].toString()).put("id", 900 + day).put("legs", legs(day, date)))))
                    .put("highlighted", JSONArray()))
                    .put("daily_ticket", publishedTicket(124 - day, date, "https://site-one.example/tiket/${124 - day}"))
            }
            "/api/mobile-daily-history.php" -> {
                val page = query["page"]?.toIntOrNull() ?: 1
                val all = (0 until 12).map { n -> publishedTicket(300 - n, today(-1L - n), if (n == 0) "https://phish.example/tiket" else "https://site-two.example/tiket/${300 - n}") }
                ok().put("tickets", JSONArray(all.drop((page - 1) * 5).take(5))).put("has_more", all.size > page * 5)
            }
            "/downloads/android/latest.json" -> JSONObject().put("version_code", feedVersionCode).put("version_name", "1.0.$feedVersionCode")
                .put("apk_url", feedApkUrl ?: "https://updates.example/downloads/android/pametan-tiket-$feedVersionCode.apk")
                .put("sha256", "ab".repeat(32)).put("notes", "Ispravke i poboljšanja.")
            else -> fail("Nepoznata putanja $path.", 404)
        }
    }

    private fun handle(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) null else runCatching { JSONObject(text) }.getOrNull()
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val raw = rawReplyOnce?.takeIf { it.first == ex.requestURI.path }
        val (status, reply) = if (raw != null) {
            rawReplyOnce = null
            500 to raw.second
        } else {
            val json = answer(ex.requestURI.path, query, body, bearer, ex)
            val status = json.remove("http_status") as Int? ?: 200
            status to json.toString()
        }
        val bytes = reply.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    fun stop() {
        http.stop(0)
        System.clearProperty("galrezo.api.base")
    }

    companion object {
        fun start(port: Int = 0): StubApiServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = StubApiServer(http)
            http.createContext("/") { ex -> runCatching { server.handle(ex) }.onFailure { ex.sendResponseHeaders(500, -1); ex.close() } }
            http.start()
            System.setProperty("galrezo.api.base", "http://127.0.0.1:${server.port}")
            return server
        }
    }
}

fun main(args: Array<String>) {
    val server = StubApiServer.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("Stand-in web API on http://127.0.0.1:${server.port}")
}
