/*
 * Holds one date's recommendations grouped by key, with an optional daily ticket.
 */
package rs.galrezo.android

data class RecommendationFeed(
    val date: String,
    val groups: Map<String, List<RecommendationItem>>,
    val dailyTicket: PublishedDailyTicket? = null
)
