/*
 * Holds ticket outcome counts plus an optional rate and limit, parsed from a JSON object by from.
 */
package rs.galrezo.android

import org.json.JSONObject

data class TicketStats(
    val won: Int = 0,
    val lost: Int = 0,
    val pending: Int = 0,
    val voidCount: Int = 0,
    val total: Int = 0,
    val settled: Int = 0,
    val rate: Double? = null,
    val limit: Int? = null,
    val limited: Boolean = false
) {
    companion object {
        fun from(o: JSONObject): TicketStats {
            // Absent counts read as 0, while a missing or non-finite rate and a limit of 0 or
            // below, for example an absent one, become null.
            return TicketStats(
                won = o.optInt("won"),
                lost = o.optInt("lost"),
                pending = o.optInt("pending"),
                voidCount = o.optInt("void"),
                total = o.optInt("total"),
                settled = o.optInt("settled"),
                rate = o.optDouble("rate", Double.NaN).takeIf { it.isFinite() },
                limit = o.optInt("limit").takeIf { it > 0 },
                limited = o.optBoolean("limited", false)
            )
        }
    }
}
