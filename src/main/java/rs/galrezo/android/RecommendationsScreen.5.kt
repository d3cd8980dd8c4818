/*
 * Small private helpers read or write Compose state holders, and one composable draws a clickable
 * card for a single model with its count. Each reader returns the holder's current value, so
 * calling it during composition makes the calling scope recompose when that holder changes. Each
 * writer assigns a new value, which triggers that recomposition. The card reads the hide flag
 * through one of these readers and routes taps through recommendationsScreenLambda5 together with
 * the shared selected-model state.
 */
package rs.galrezo.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Reads intValue, the unboxed accessor of MutableIntState, so the Int comes back without boxing.
 */
private fun recommendationsScreenLambda1(state: MutableIntState): Int{
    return state.intValue
}
private fun recommendationsScreenLambda4(state: MutableState<String>): String{
    return state.value
}
private fun recommendationsScreenLambda7(state: MutableIntState): Int{
    return state.intValue
}
/**
 * The card below uses this as its hide-count flag, where true hides the count text.
 */
private fun recommendationsScreenLambda10(state: MutableState<Boolean>): Boolean{
    return state.value
}
private fun recommendationsScreenLambda11(state: MutableState<Boolean>, value: Boolean): Unit{
    state.value = value
}
private fun recommendationsScreenLambda13(state: MutableState<String>): String{
    return state.value
}
private fun recommendationsScreenLambda16(state: MutableState<RecommendationFeed>): RecommendationFeed{
    return state.value
}
private fun recommendationsScreenLambda19(state: MutableState<Boolean>): Boolean{
    return state.value
}
private fun recommendationsScreenLambda20(state: MutableState<Boolean>, value: Boolean): Unit{
    state.value = value
}
private fun recommendationsScreenLambda22(state: MutableIntState): Int{
    return state.intValue
}
private fun recommendationsScreenLambda25(state: MutableIntState): Int{
    return state.intValue
}
private fun recommendationsScreenLambda28(state: MutableState<List<PublishedDailyTicket>>): List<PublishedDailyTicket>{
    return state.value
}
private fun recommendationsScreenLambda31(state: MutableState<Boolean>): Boolean{
    return state.value
}
private fun recommendationsScreenLambda32(state: MutableState<Boolean>, value: Boolean): Unit{
    state.value = value
}
private fun recommendationsScreenLambda34(state: MutableState<Boolean>): Boolean{
    return state.value
}
private fun recommendationsScreenLambda35(state: MutableState<Boolean>, value: Boolean): Unit{
    state.value = value
}
private fun recommendationsScreenLambda37(state: MutableState<String>): String{
    return state.value
}
/**
 * Renders one model row. selected changes only the styling (bold name, primary-coloured count),
 * while hideCountState decides whether the count appears at all.
 */
@Composable
private fun RecommendationsScreenLambda42(model: String, count: Int, selected: Boolean, selectedModelState: MutableState<String>, hideCountState: MutableState<Boolean>): Unit{
    // Every card passes the same selectedModelState, so a tap on any card goes through one shared
    // holder along with that card's model name.
    Card(
        onClick = { recommendationsScreenLambda5(selectedModelState, model) }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 9.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all width left after the count, so a long name wraps to
            // two lines and is then ellipsized instead of pushing the count off the row.
            Text(
                modifier = Modifier.weight(1f),
                text = model,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
            )
            // The count is shown only while the hide flag is off
            if (!recommendationsScreenLambda10(hideCountState)) {
                Text(
                    text = count.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (selected) {
                        // Selected cards tint the count with the primary colour and others use
                        // onSurfaceVariant, matching the bold or medium switch on the name.
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
        }
    }
}
