/*
 * Holds one ticket pick. Match picks and player picks share this shape, told apart by whether
 * `player` is filled.
 */
package rs.galrezo.android

data class TicketPick(
    val home: String,
    val away: String,
    val league: String,
    val kickoff: String,
    val tipCode: String,
    val tipName: String,
    val modelScore: Double,
    val fixtureUrl: String,
    val player: String = "",
    val team: String = "",
    val market: String = "",
    val kickoffLabel: String = "",
    val confidenceLabel: String = ""
) {
    /**
     * A player made only of whitespace counts as a match pick.
     */
    val isPlayerPick: Boolean get() = player.isNotBlank()
    /**
     * Returns the text after the first " · " in `tipName`, or all of `tipName` if that separator
     * is missing. For example, "A · B" gives "B".
     */
    val marketLabel: String get() = tipName.substringAfter(" · ", tipName)
}
