/*
 * Holds an option's code and name, with group defaulting to empty.
 */
package rs.galrezo.android

data class TipOption(val code: String, val name: String, val group: String = "")
