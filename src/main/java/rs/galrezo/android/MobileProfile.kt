/*
 * Immutable profile value of id, name and email, with equality over all three fields.
 */
package rs.galrezo.android

data class MobileProfile(
    val id: Int,
    val name: String,
    val email: String,
)
