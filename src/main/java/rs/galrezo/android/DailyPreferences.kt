/*
 * Holds the daily ticket settings and converts them to and from the JSON object the server uses,
 * where minScore travels under the min_probability key.
 */
package rs.galrezo.android

import org.json.JSONArray
import org.json.JSONObject

/** Podešavanja dnevnog tiketa. */
data class DailyPreferences(
    val minScore: Int             = 80,
    val pairCount: Int            = 4,
    val mode: String              = "best",
    val source: String            = "expanded",
    val period: String            = "today",
    val sendHour: Int             = 9,
    val emailEnabled: Boolean     = false,
    val tipIds: List<Int>         = emptyList(),
) {
    /**
     * Uses the same keys that from reads, so json() then from gives back an equal object whenever
     * all tipIds are positive.
     */
    fun json(): JSONObject = JSONObject().apply {
        put("min_probability", minScore)
        put("pair_count", pairCount)
        put("mode", mode)
        put("source", source)
        put("period", period)
        put("send_hour", sendHour)
        put("email_enabled", emailEnabled)
        put("tip_ids", JSONArray(tipIds))
    }

    companion object {
        /**
         * Missing keys fall back to the constructor defaults; tip_ids keeps only positive entries,
         * so [3, 0, -2, "x"] becomes [3], since optInt gives 0 for a non-number.
         */
        fun from(o: JSONObject) = DailyPreferences(
            minScore     = o.optInt("min_probability", 80),
            pairCount    = o.optInt("pair_count", 4),
            mode         = o.optString("mode", "best"),
            source       = o.optString("source", "expanded"),
            period       = o.optString("period", "today"),
            sendHour     = o.optInt("send_hour", 9),
            emailEnabled = o.optBoolean("email_enabled", false),
            tipIds       = o.optJSONArray("tip_ids")
                ?.let { a -> (0 until a.length()).mapNotNull { a.optInt(it).takeIf { v -> v > 0 } } }
                ?: emptyList(),
        )
    }
}
