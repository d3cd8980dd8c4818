/*
 * Immutable value record for one daily ticket, compared by all four fields.
 */
package rs.galrezo.android

data class RemoteDailyTicket(val id: Int, val date: String, val status: String, val url: String)
