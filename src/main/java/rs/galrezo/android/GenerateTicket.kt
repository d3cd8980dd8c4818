/*
 * Runs the default generator request from UI state and writes the result, error and loading flag
 * back into Compose state holders. It follows the basketball flow but passes no sport or market
 * and leaves any ticket save message as it is.
 */
package rs.galrezo.android

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun generateTicket(
    types: List<String>,
    accountStore: AccountStore,
    scope: CoroutineScope,
    count: MutableIntState,
    minScore: MutableFloatState,
    period: MutableState<String>,
    mode: MutableState<String>,
    error: MutableState<String>,
    result: MutableState<TicketResult?>,
    telemetryEnabled: MutableState<Boolean>,
    context: Context,
    tab: MutableIntState,
    loading: MutableState<Boolean>,
) {
    try {
        val generated = TicketApi.generate(
            count = count.intValue,
            minScore = minScore.floatValue.toInt(),
            period = period.value,
            mode = mode.value,
            types = types,
            authToken = accountStore.token(),
        )
        if (generated.picks.isEmpty()) {
            error.value = "Server je odgovorio, ali trenutno nema nijednog para za izabrane kriterijume. Pokušaj 'Sutra', manje parova ili niži minimalni prag."
            // Skips storing the result and switching tabs; finally still resets loading.
            return
        }
        result.value = generated
        if (telemetryEnabled.value) scope.launch { AppTelemetry.track(context, "generator_created") }
        // A partial ticket is kept and shown on tab 2, e.g. 4 of 6 requested picks, with this text
        // as the warning.
        if (generated.picks.size < count.intValue) {
            error.value = "Pronađeno je ${generated.picks.size} od traženih ${count.intValue} parova. Pokušaj sa manje parova ili drugim kriterijumima."
        }
        tab.intValue = 2
    } catch (exc: Exception) {
        // Result and tab keep their previous values when the request or token lookup throws.
        error.value = exc.message ?: "Generisanje nije uspelo."
    } finally {
        loading.value = false
    }
}
