/*
 * Holds a daily ticket, its picks and outcome tallies, defaulting to pending with all counts zero.
 */
package rs.galrezo.android

data class DailyTicketDetail(
    val id: Int,
    val date: String,
    val status: String,
    val estimate: Double?,
    val picks: List<RemotePick>,
    val outcomeStatus: String = "pending",
    val won: Int = 0,
    val lost: Int = 0,
    val voidCount: Int = 0,
    val pending: Int = 0
)
