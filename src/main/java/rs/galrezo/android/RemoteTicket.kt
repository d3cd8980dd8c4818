/*
 * Groups a day's picks with ticket status and estimate.
 */
package rs.galrezo.android

data class RemoteTicket(
    val id: Int, val date: String, val status: String, val pairs: Int, val estimate: Double?, val picks: List<RemotePick>,
    val sport: String = "football"
)
