/*
 * Stores generator settings and a short list of saved tickets as JSON text in one private
 * SharedPreferences file. Type lists read back as null when they are absent or unparsable, so
 * callers can tell a list that was never saved from an empty one. Tickets are rebuilt into JSON
 * from TicketResult fields on save and parsed back through TicketApi.fromJson on read.
 */
package rs.galrezo.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class LocalTicketStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("pt_local_mvp", Context.MODE_PRIVATE)

    fun types(): List<String>? {
        val raw = preferences.getString(PRESET_KEY, null) ?: return null
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return null
        // Blank entries are dropped, so ["a",""] reads back as ["a"].
        return (0 until array.length()).mapNotNull { array.optString(it).ifBlank { null } }
    }

    fun saveTypes(types: List<String>) {
        // Duplicates are removed keeping first occurrences, then the list is capped at 120, so
        // [a,b,a] is stored as [a,b].
        preferences.edit().putString(PRESET_KEY, JSONArray(types.distinct().take(120)).toString()).apply()
    }

    fun sport(): String =
        Sports.normalize(preferences.getString(SPORT_KEY, "football"))

    fun saveSport(sport: String) {
        preferences.edit().putString(SPORT_KEY, Sports.normalize(sport)).apply()
    }

    fun basketTypes(): List<String>? {
        val raw = preferences.getString(BASKET_TYPES_KEY, null) ?: return null
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return null
        return (0 until array.length()).mapNotNull { array.optString(it).ifBlank { null } }
    }

    fun saveBasketTypes(types: List<String>) {
        // Uses the same first-occurrence deduplication as saveTypes, but caps the list at 20.
        preferences.edit()
            .putString(BASKET_TYPES_KEY, JSONArray(types.distinct().take(20)).toString())
            .apply()
    }

    fun savedTickets(): List<TicketResult> {
        // A missing key or corrupt stored text yields an empty list rather than an exception.
        val json = runCatching { JSONArray(preferences.getString(SAVED_KEY, "[]")) }.getOrDefault(JSONArray())
        return (0 until json.length()).mapNotNull {
            // Entries are parsed one at a time, so a single bad ticket is skipped without losing
            // the rest.
            runCatching { TicketApi.fromJson(json.getString(it)) }.getOrNull()
        }
    }

    fun saveTicket(ticket: TicketResult) {
        // Because this rebuilds from the parsed list, entries that failed to parse are removed
        // from storage on this save.
        val list = savedTickets().map { it.rawJson }.toMutableList()
        
        val obj = JSONObject().apply {
            put("generated_at", ticket.generatedAt)
            put("sport", ticket.sport)
            put("summary", JSONObject().apply {
                // The estimate key is left out entirely when probability is null.
                ticket.probability?.let { put("ticket_model_estimate", it) }
            })
            put("picks", JSONArray().apply {
                ticket.picks.forEach { pick ->
                    put(JSONObject().apply {
                        put("home", pick.home)
                        put("away", pick.away)
                        put("league", pick.league)
                        put("kickoff", pick.kickoff)
                        put("tip_code", pick.tipCode)
                        put("tip_name", pick.tipName)
                        put("model_score", pick.modelScore)
                        put("fixture_url", pick.fixtureUrl)
                        // Player, team and market are written only when the pick has a non-blank
                        // player.
                        if (pick.player.isNotBlank()) {
                            put("player", pick.player)
                            put("team", pick.team)
                            put("market", pick.market)
                        }
                        if (pick.kickoffLabel.isNotBlank()) put("kickoff_label", pick.kickoffLabel)
                    })
                }
            })
        }
        
        // Newest ticket goes first, skipping exact duplicates; only the latest 30 are kept
        val compact = obj.toString()
        if (list.none { it == compact }) {
            list.add(0, compact)
        }
        val arr = JSONArray()
        // With 30 tickets already stored plus the new one, take(30) drops the oldest, which is the
        // last entry.
        list.take(30).forEach(arr::put)
        preferences.edit().putString(SAVED_KEY, arr.toString()).apply()
    }

    private companion object {
        const val PRESET_KEY = "preset"
        const val SAVED_KEY = "saved"
        const val SPORT_KEY = "generator_sport"
        const val BASKET_TYPES_KEY = "basket_types"
    }
}
