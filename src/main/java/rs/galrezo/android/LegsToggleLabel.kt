/*
 * Renders the text of the legs toggle by reading the shared expansion state, so the text follows
 * each flip.
 */
package rs.galrezo.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class LegsToggleLabel(
    private val item: RecommendationItem,
    private val legsExpanded: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The collapsed text embeds item.legs.size, so an item with three legs shows 3 in its
        // label.
        Text(if (legsExpanded.value) "Sakrij parove" else "Prikaži ${item.legs.size} parova")
    }
}
