/*
 * Holds one generated ticket with its picks, optional draft token and sport key.
 */
package rs.galrezo.android

data class TicketResult(
    val picks: List<TicketPick>,
    val probability: Double?,
    val generatedAt: String,
    val rawJson: String,
    val draftToken: String? = null,
    val sport: String = Sports.FOOTBALL
) {
    /**
     * Exact match only, so a sport string not passed through `Sports.normalize` (such as
     * "Basketball") reads as football.
     */
    val isBasketball: Boolean get() = sport == Sports.BASKETBALL
}
