/*
 * Turns a loosely shaped JSON payload into one published daily ticket with its legs.
 * parsePublishedTicket finds the ticket object under several alternative keys and works out the
 * expected date. It then hands both to parseDailyTicket, which checks the publication flag, the
 * date and the legs, and builds each leg with parseLeg. The helpers try keys in order and keep the
 * first usable value, so all schema variants share one path.
 */
package rs.galrezo.android

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Takes the first key holding a non-negative Int, a Long within Int range, or a trimmed numeric
 * string; negatives and doubles fall through to the next key, giving null if none fit.
 */
internal fun optionalInt(obj: JSONObject, vararg keys: String): Int? = keys.asSequence().mapNotNull { key ->
    if (!obj.has(key) || obj.isNull(key)) return@mapNotNull null
    when (val value = obj.opt(key)) {
        is Int -> value
        is Long -> value.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }?.toInt()
        is String -> value.trim().toIntOrNull()
        else -> null
    }?.takeIf { it >= 0 }
}.firstOrNull()

internal fun optionalDouble(obj: JSONObject, vararg keys: String): Double? = keys.asSequence().mapNotNull { key ->
    if (!obj.has(key) || obj.isNull(key)) return@mapNotNull null
    // A non-numeric value yields NaN, which is skipped along with infinities and negatives.
    obj.optDouble(key, Double.NaN).takeIf { it.isFinite() && it >= 0.0 }
}.firstOrNull()

internal fun firstText(obj: JSONObject, vararg keys: String): String = keys.asSequence()
    .mapNotNull { key ->
        if (!obj.has(key) || obj.isNull(key)) return@mapNotNull null
        // The literal text "null" counts as missing, and when every key fails the result is "".
        obj.optString(key, "").trim().takeIf { it.isNotEmpty() && it != "null" }
    }
    .firstOrNull()
    .orEmpty()

internal fun parseLeg(obj: JSONObject, index: Int): RecommendationLeg {
    val rawEvent = firstText(obj, "match")
    // "Home – Away" text is the fallback when the separate team fields are missing
    val separatorParts = rawEvent.split(" – ", " — ", " - ", limit = 2)
    return RecommendationLeg(

        position = optionalInt(obj, "position") ?: index + 1,
        home = firstText(obj, "home").ifBlank { separatorParts.firstOrNull().orEmpty() },
        away = firstText(obj, "away").ifBlank { separatorParts.getOrNull(1).orEmpty() },
        league = firstText(obj, "league"),
        kickoff = firstText(obj, "kickoff", "starts_at"),
        tipCode = firstText(obj, "tip_code", "tip", "bet_type"),
        tipName = firstText(obj, "tip_name", "tip"),
        score = optionalDouble(obj, "score", "model_score"),
        status = firstText(obj, "status", "result").ifBlank { "pending" },
        htHome = optionalInt(obj, "ht_home", "halftime_home"),
        htAway = optionalInt(obj, "ht_away", "halftime_away"),
        ftHome = optionalInt(obj, "ft_home", "fulltime_home"),
        ftAway = optionalInt(obj, "ft_away", "fulltime_away"),
        link = firstText(obj, "url", "link"),
    )
}

internal fun parseDailyTicket(ticket: JSONObject, expectedDate: String? = null): PublishedDailyTicket? {
    // Only an explicit false drops the ticket; a missing flag counts as published.
    if (!ticket.optBoolean("published", true)) return null
    val date = firstText(ticket, "date", "ticket_date", "day")
    if (date.isBlank() || (expectedDate != null && date != expectedDate)) return null
    // Only ISO dates that LocalDate.parse accepts pass.
    if (runCatching { LocalDate.parse(date) }.isFailure) return null
    val array: JSONArray = ticket.optJSONArray("legs")
        ?: ticket.optJSONArray("picks")
        ?: ticket.optJSONArray("items")
        ?: return null
    // Entries that are not objects are skipped but keep their index, so fallback positions can
    // have gaps.
    val legs = (0 until array.length()).mapNotNull { index ->
        array.optJSONObject(index)?.let { parseLeg(it, index) }
    }
    if (legs.isEmpty()) return null
    return PublishedDailyTicket(
        id = optionalInt(ticket, "id", "ticket_id") ?: 0,
        date = date,
        title = firstText(ticket, "title").ifBlank { "Pametan tiket dana" },
        status = firstText(ticket, "status", "result").ifBlank { "pending" },
        totalOdds = optionalDouble(ticket, "total_odds", "total_odd", "odds", "quota"),
        estimate = optionalDouble(ticket, "pass_estimate", "estimate", "score"),
        link = firstText(ticket, "url", "link"),
        legs = legs,
    )
}

fun parsePublishedTicket(data: JSONObject, requestedDay: Int): PublishedDailyTicket? {
    val groups = data.optJSONObject("groups")
    val ticket = data.optJSONObject("daily_ticket")
        ?: data.optJSONObject("ticket_of_day")
        ?: groups?.optJSONObject("daily_ticket")
        ?: groups?.optJSONArray("daily_tickets")?.optJSONObject(0)
        ?: return null
    // The offset counts from today in Belgrade time, whatever the device zone, so 0 means today
    // there and 1 means tomorrow.
    val expectedDate = LocalDate.now(ZoneId.of("Europe/Belgrade")).plusDays(requestedDay.toLong()).toString()
    return parseDailyTicket(ticket, expectedDate)
}

@JvmName("firstTextOf")
internal fun JSONObject.firstText(vararg keys: String): String = firstText(this, *keys)
@JvmName("optionalDoubleOf")
internal fun JSONObject.optionalDouble(vararg keys: String): Double? = optionalDouble(this, *keys)
@JvmName("optionalIntOf")
internal fun JSONObject.optionalInt(vararg keys: String): Int? = optionalInt(this, *keys)

/** The recommendations feed and the published daily tickets history, for RecommendationsScreen. */
object RecommendationsApi {
    suspend fun load(token: String, day: Int): RecommendationFeed = fetchRecommendationFeed(day, token)
    suspend fun history(token: String, page: Int): DailyHistoryPage = fetchHistoryPage(page, token)
}
