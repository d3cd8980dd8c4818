/*
 * Flips the shared legsExpanded state on each call, so repeated clicks alternate between showing
 * and hiding legs.
 */
package rs.galrezo.android

import androidx.compose.runtime.MutableState

/** Click action that shows or hides the legs of a ticket. */
private class ToggleLegsAction(
    private val legsExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        legsExpanded.value = !legsExpanded.value
    }
}
