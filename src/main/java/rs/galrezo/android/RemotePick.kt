/*
 * Holds one feed pick, where basketball tip names combine player and market.
 */
package rs.galrezo.android

data class RemotePick(
    val home: String,
    val away: String,
    val league: String,
    val tipCode: String,
    val tipName: String,
    val modelScore: Double,
    val result: String,
    val ftHome: Int? = null,
    val ftAway: Int? = null,
    val htHome: Int? = null,
    val htAway: Int? = null,

    val sport: String = "football",
    val actual: Double? = null,
) {
    val isBasketball: Boolean get() = sport == "basketball"
    val player: String get() = if (isBasketball && tipName.contains(" · ")) tipName.substringBefore(" · ") else ""
    /**
     * For "X · Over 20", player is "X" and market is "Over 20"; without the separator, player is
     * empty.
     */
    val market: String get() = if (isBasketball) tipName.substringAfter(" · ", tipName) else tipName
}
