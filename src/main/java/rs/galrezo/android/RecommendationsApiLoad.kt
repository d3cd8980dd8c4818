/*
 * Loads the recommendation feed for day 0 or 1 from the server. It uses the same guarded GET and
 * "ok" check as the history fetch. Five named groups are parsed into lists of items, each with its
 * legs built by parseLeg. The published ticket comes from parsePublishedTicket. The connection is
 * closed in finally whatever the outcome.
 */
package rs.galrezo.android

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun fetchRecommendationFeed(day: Int, token: String): RecommendationFeed {
    // Any other day value throws IllegalArgumentException with the default message before the
    // request.
    require(day == 0 || day == 1)
    require(token.matches(Regex("[0-9a-fA-F]{64}"))) { "Prijava je istekla. Prijavi se ponovo." }

    val url = apiHost("https://api-host.example") + "/api/mobile-recommendations.php?day=$day"
    return withContext(Dispatchers.IO) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 7000
            readTimeout = 25000
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
        }

        try {
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            // At most 350,000 characters are kept, so an oversized body is cut off and will
            // usually fail JSON parsing.
            val responseText = stream?.bufferedReader()?.use { it.readText().take(350_000) }.orEmpty()
            val json = runCatching { JSONObject(responseText) }.getOrNull()

            // Non-2xx, unparseable or not-"ok" replies throw with the server's message if it is
            // non-blank, otherwise with a fallback naming the status code.
            if (statusCode !in 200..299 || json?.optBoolean("ok") != true) {
                throw IllegalStateException(
                    json?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Preporuke nisu dostupne (HTTP $statusCode)."
                )
            }

            val data = json ?: throw IllegalStateException("Neispravan JSON odgovor.")
            // A missing "groups" object fails the whole feed, while a missing single group key
            // only gives parseGroup an empty list.
            val groupsJson = data.optJSONObject("groups") ?: throw IllegalStateException("Nedostaju grupe preporuka.")
            // Non-object items and legs are skipped. Each leg gets its raw array index, so legs
            // [obj, null, obj] are parsed with indexes 0 and 2.
            fun parseGroup(key: String): List<RecommendationItem> {
                val groupArray = groupsJson.optJSONArray(key)
                return buildList {
                    for (i in 0 until (groupArray?.length() ?: 0)) {
                        val item = groupArray?.optJSONObject(i) ?: continue
                        val legsArray = item.optJSONArray("legs")
                        val legs = buildList {
                            for (j in 0 until (legsArray?.length() ?: 0)) {
                                val leg = legsArray?.optJSONObject(j) ?: continue
                                add(parseLeg(leg, j))
                            }
                        }
                        // A blank status becomes "pending", and missing leg counts and id default
                        // to 0 through optInt. Each score is looked up with both a short and a
                        // long key name.
                        add(
                            RecommendationItem(
                                id = item.optInt("id"),
                                home = item.firstText("home"),
                                away = item.firstText("away"),
                                league = item.firstText("league"),
                                kickoff = item.firstText("kickoff"),
                                tipCode = item.firstText("tip_code"),
                                tipName = item.firstText("tip_name"),
                                score = item.optionalDouble("score"),
                                status = item.firstText("status").ifBlank { "pending" },
                                link = item.firstText("url"),
                                tipster = item.firstText("tipster"),
                                legs = legs,
                                wonLegs = item.optInt("won_legs"),
                                lostLegs = item.optInt("lost_legs"),
                                voidLegs = item.optInt("void_legs"),
                                htHome = item.optionalInt("ht_home", "halftime_home"),
                                htAway = item.optionalInt("ht_away", "halftime_away"),
                                ftHome = item.optionalInt("ft_home", "fulltime_home"),
                                ftAway = item.optionalInt("ft_away", "fulltime_away"),
                            ),
                        )
                    }
                }
            }

            // linkedMapOf keeps insertion order, so consumers see the five groups in this order,
            // each present even when empty.
            RecommendationFeed(
                date = data.optString("day"),
                groups = linkedMapOf(
                    "recommendations" to parseGroup("recommendations"),
                    "favorites" to parseGroup("favorites"),
                    "ai_tips" to parseGroup("ai_tips"),
                    "ai_tickets" to parseGroup("ai_tickets"),
                    "highlighted" to parseGroup("highlighted"),
                ),
                dailyTicket = parsePublishedTicket(data, day),
            )
        } finally {
            // Runs on success and when any parse or status check above throws.
            connection.disconnect()
        }
    }
}
