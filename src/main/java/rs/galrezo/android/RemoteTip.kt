/*
 * Immutable value of an integer id, a code and a name, compared by all three fields.
 */
package rs.galrezo.android

data class RemoteTip(
  val id: Int,
  val code: String,
  val name: String,
)
