/*
 * Loads the detail of one daily run into shared Compose state: it raises the loading flag and
 * clears the previous error and detail, then calls AccountApi.dailyDetail. It applies the result
 * or error only if expandedDailyId still equals runId, so a reply for a run that has since been
 * collapsed or switched is dropped.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class DailyDetailLoad(
    private val token: String,
    private val runId: Int,
    private val dailyLoading: MutableState<Boolean>,
    private val dailyError: MutableState<String>,
    private val dailyDetail: MutableState<DailyTicketDetail?>,
    private val expandedDailyId: MutableIntState,
) {
    suspend operator fun invoke() {
        dailyLoading.value = true
        dailyError.value = ""
        // Cleared before the fetch so an earlier run's detail is not shown while this one loads.
        dailyDetail.value = null
        try {
            val detail = AccountApi.dailyDetail(token, runId)
            // Only apply the result if the same run is still expanded.
            if (expandedDailyId.intValue == runId) {
                dailyDetail.value = detail
            }
        } catch (e: Exception) {
            if (expandedDailyId.intValue == runId) {
                dailyError.value = e.message ?: "Nije moguće učitati dnevni tiket."
            }
        } finally {
            // A dropped reply leaves the flag to the run that is now expanded.
            if (expandedDailyId.intValue == runId) dailyLoading.value = false
        }
    }
}
