/*
 * Holds one published daily ticket with its legs; totalOdds and estimate may be null.
 */
package rs.galrezo.android

data class PublishedDailyTicket(
    val id: Int,
    val date: String,
    val title: String,
    val status: String,
    val totalOdds: Double?,
    val estimate: Double?,
    val link: String,
    val legs: List<RecommendationLeg>
)
