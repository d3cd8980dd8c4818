/*
 * Immutable value for one leg of a recommendation, with its own match, tip, status, link and
 * scores.
 */
package rs.galrezo.android

data class RecommendationLeg(
    val position: Int,
    val home: String,
    val away: String,
    val league: String,
    val kickoff: String,
    val tipCode: String,
    val tipName: String,
    val score: Double?,
    val status: String,
    val htHome: Int?,
    val htAway: Int?,
    val ftHome: Int?,
    val ftAway: Int?,
    val link: String
)
