/*
 * Defines the two sport keys and maps any other value, including null, to football.
 */
package rs.galrezo.android

object Sports {
    const val FOOTBALL = "football"
    const val BASKETBALL = "basketball"

    fun normalize(value: String?): String =
        if (value == BASKETBALL) BASKETBALL else FOOTBALL
}
