/*
 * Turns the basketball generator's UI state into one ticket request and writes the outcome back
 * into Compose state holders. It reads count, minimum score, period, mode and market side, passes
 * them with the given types and the account token to TicketApi.generate, and fixes the sport to
 * "basketball". A usable result is stored, the save message is cleared, an optional telemetry
 * event is logged and tab 2 is selected. The loading flag is reset to false on every exit,
 * including the early return and thrown exceptions.
 */
package rs.galrezo.android

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun generateBasketTicket(
    types: List<String>,
    accountStore: AccountStore,
    scope: CoroutineScope,
    basketCount: MutableIntState,
    basketMinScore: MutableFloatState,
    basketPeriod: MutableState<String>,
    basketMode: MutableState<String>,
    basketSide: MutableState<String>,
    error: MutableState<String>,
    result: MutableState<TicketResult?>,
    ticketSaveMessage: MutableState<String>,
    telemetryEnabled: MutableState<Boolean>,
    context: Context,
    tab: MutableIntState,
    loading: MutableState<Boolean>,
) {
    try {
        val generated = TicketApi.generate(
            count = basketCount.intValue,
            minScore = basketMinScore.floatValue.toInt(),
            period = basketPeriod.value,
            mode = basketMode.value,
            types = types,
            authToken = accountStore.token(),
            sport = "basketball",
            side = basketSide.value,
        )
        if (generated.picks.isEmpty()) {
            error.value = "Trenutno nema košarkaških parova za izabrane kriterijume. Pokušaj '24h' ili 'Sutra', manje parova ili niži minimalni prag."
            // Leaves the earlier result and tab untouched; finally still clears loading.
            return
        }
        result.value = generated
        // Stops a save message from an earlier ticket from showing beside the new one.
        ticketSaveMessage.value = ""
        if (telemetryEnabled.value) scope.launch { AppTelemetry.track(context, "generator_created") }
        // A short result is still shown, with a warning, e.g. 3 of 5 requested picks.
        if (generated.picks.size < basketCount.intValue) {
            error.value = "Pronađeno je ${generated.picks.size} od traženih ${basketCount.intValue} parova (najviše jedan par po utakmici)."
        }
        tab.intValue = 2
    } catch (exc: Exception) {
        // Any failure, including one from token(), lands here; a null message gets the generic
        // text.
        error.value = exc.message ?: "Generisanje nije uspelo."
    } finally {
        loading.value = false
    }
}
