/*
 * Immutable value holding one recommended match and tip, with optional legs, leg outcome counts
 * and half-time and full-time scores.
 */
package rs.galrezo.android

data class RecommendationItem(
    val id: Int,
    val home: String,
    val away: String,
    val league: String,
    val kickoff: String,
    val tipCode: String,
    val tipName: String,
    val score: Double?,
    val status: String,
    val link: String,
    val tipster: String,
    val legs: List<RecommendationLeg> = emptyList(),
    val wonLegs: Int = 0,
    val lostLegs: Int = 0,
    val voidLegs: Int = 0,
    val htHome: Int? = null,
    val htAway: Int? = null,
    val ftHome: Int? = null,
    val ftAway: Int? = null
)
