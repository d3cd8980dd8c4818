/*
 * Fetches one daily ticket's detail for a run id and writes either the detail or an error message
 * into Compose state that the caller owns, with a loading flag set around the request.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun loadDailyDetail(
    token: String,
    runId: Int,
    dailyLoading: MutableState<Boolean>,
    dailyError: MutableState<String>,
    dailyDetail: MutableState<DailyTicketDetail?>,
    expandedDailyId: MutableIntState
) {
    dailyLoading.value = true
    dailyError.value = ""
    // Clearing the old detail first means a newly expanded ticket never shows the previous
    // ticket's data while its own request is in flight.
    dailyDetail.value = null
    try {
        val detail = AccountApi.dailyDetail(token, runId)
        // Drop the result if another ticket was expanded meanwhile
        if (expandedDailyId.intValue == runId) dailyDetail.value = detail
    } catch (e: Exception) {
        if (expandedDailyId.intValue == runId) dailyError.value = e.message ?: "Nije moguće učitati dnevni tiket."
    } finally {
        if (expandedDailyId.intValue == runId) dailyLoading.value = false
    }
}
