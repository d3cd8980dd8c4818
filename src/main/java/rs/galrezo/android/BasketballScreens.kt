/*
 * Compose UI for the basketball part of the ticket generator: a sport toggle, a criteria form and
 * two pick-row renderers. The form's values come in as parameters, and each control reports
 * changes through a callback, so the caller must store each new value and recompose for the screen
 * to change. The generator screen sorts tip options into player and game sections, and the
 * generate button depends only on loading and on whether the catalog has options. GeneratedPickRow
 * and RemoteBasketballPickRow each pick a player or match layout; the remote row also shows a
 * final score, the achieved value and a result badge.
 */
package rs.galrezo.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Pairs the sport keys "football" and "basketball" with their chip labels; the current sport and
 * the onSport callback go straight to SelectChips.
 */
@Composable
fun SportSwitch(sport: String, onSport: (String) -> Unit) {
    SelectChips(
        listOf("football" to "⚽ Fudbal", "basketball" to "🏀 Košarka"),
        sport,
        onSport
    )
}

/**
 * Stateless apart from its scroll position: every criterion is a parameter, and no control here
 * changes a value itself, so a callback the caller ignores leaves the control where it was.
 */
@Composable
fun BasketballGeneratorScreen(
    sport: String,
    onSport: (String) -> Unit,
    options: List<TipOption>,
    selected: List<String>,
    onToggleType: (String) -> Unit,
    onAllTypes: () -> Unit,
    onNoTypes: () -> Unit,
    count: Int,
    onCount: (Int) -> Unit,
    minScore: Float,
    onScore: (Float) -> Unit,
    period: String,
    onPeriod: (String) -> Unit,
    mode: String,
    onMode: (String) -> Unit,
    side: String,
    onSide: (String) -> Unit,
    loading: Boolean,
    catalogLoading: Boolean,
    catalogError: String,
    onRetryCatalog: () -> Unit,
    onGenerate: () -> Unit
) {
    val palette = LocalPTPalette.current
    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolled content
    // and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        SportSwitch(sport = sport, onSport = onSport)
        Text("Košarkaški tiket", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text(
            "Igrači i utakmice iz modela PoeniIgrača.rs. Granice su referentne (prosek), ne kladioničke.",
            color = palette.muted
        )

        SectionCard("Kriterijumi") {
            Text("Broj parova: $count")
            // Three steps over 2..6 give five stops: 2, 3, 4, 5 and 6. roundToInt turns a reported
            // 3.4 into 3, and coerceIn keeps the count in 2..6.
            Slider(
                value = count.toFloat(),
                onValueChange = { onCount(it.roundToInt().coerceIn(2, 6)) },
                valueRange = 2f..6f,
                steps = 3
            )

            // toInt truncates, so a score of 67.9 is shown as 67%.
            Text("Minimalni model score: ${minScore.toInt()}%")
            // Twenty-nine steps over 50..80 give 31 stops, one per whole percent. The value is
            // clamped but not rounded before it reaches onScore.
            Slider(
                value = minScore,
                onValueChange = { onScore(it.coerceIn(50f, 80f)) },
                valueRange = 50f..80f,
                steps = 29
            )

            Text("Period", color = palette.muted)
            SelectChips(
                listOf("today" to "Danas", "tomorrow" to "Sutra", "next24" to "24h"),
                period,
                onPeriod
            )

            Text("Smer granice", color = palette.muted)
            SelectChips(
                listOf("any" to "Oba smera", "over" to "Samo više", "under" to "Samo manje"),
                side,
                onSide
            )

            Text("Način izbora", color = palette.muted)
            SelectChips(
                listOf("best" to "Najbolji", "random" to "Nasumično"),
                mode,
                onMode
            )
        }

        // The header shows how many codes are selected against how many options the catalog has,
        // for example "Tipovi · 3/12".
        SectionCard("Tipovi · ${selected.size}/${options.size}") {
            // The loading line and the error block are checked separately, so both can show at
            // once, and any options already present still render below them.
            if (catalogLoading) Text("Učitavanje tipova…", color = palette.muted)
            if (catalogError.isNotEmpty()) {
                Text("Greška pri učitavanju tipova: $catalogError", color = palette.error)
                OutlinedButton(onClick = onRetryCatalog) { Text("Pokušaj ponovo") }
            }
            if (options.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onAllTypes) { Text("Svi tipovi") }
                    OutlinedButton(onClick = onNoTypes) { Text("Bez") }
                }
            }
            // Options whose group is "game", or whose code is "UK", go under "Utakmica"; every
            // other option goes under "Igrači". groupBy keeps the catalog order within each
            // bucket.
            val grouped = options.groupBy { if (it.group == "game" || it.code == "UK") "Utakmica" else "Igrači" }
            // The fixed list puts players before games whatever order the catalog uses. An empty
            // bucket is skipped, so no heading appears without rows under it.
            listOf("Igrači", "Utakmica").forEach { title ->
                val rows = grouped[title].orEmpty()
                if (rows.isEmpty()) return@forEach
                Text(title, color = palette.text, fontWeight = FontWeight.SemiBold)
                rows.forEach { option ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onToggleType(option.code) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The row click and the checkbox both call onToggleType with the same
                        // code. The checked state is read only from selected, so the caller must
                        // add or remove the code.
                        Checkbox(checked = option.code in selected, onCheckedChange = { onToggleType(option.code) })
                        Column(modifier = Modifier.weight(1f)) {
                            Text(option.code, fontWeight = FontWeight.Bold)
                            Text(option.name, color = palette.muted, maxLines = 2, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            // The hint appears only once the catalog has loaded without error, has options and has
            // nothing selected. The button below stays enabled in that case.
            if (!catalogLoading && catalogError.isEmpty() && options.isNotEmpty() && selected.isEmpty()) {
                Text("Nijedan tip nije izabran. Označi barem jedan pre generisanja.", color = palette.muted)
            }
        }

        // enabled checks only loading and options, not selected, so generation can be started with
        // no types chosen.
        Button(
            onClick = onGenerate,
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading && options.isNotEmpty(),
            contentPadding = PaddingValues(16.dp)
        ) {
            // While loading, a spinner replaces the label and the button is disabled, so it cannot
            // be tapped again during a run.
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
            } else {
                Text("Generiši košarkaški tiket")
            }
        }
        Text(
            "18+ • Minutaža i povrede menjaju učinak; proveri sastav pred utakmicu. Ako igrač ne nastupi, par se računa kao povrat.",
            color = palette.muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * index is zero-based and shown plus one. basketball selects basketball-only details such as the
 * player layout, meta line and confidence.
 */
@Composable
fun GeneratedPickRow(index: Int, pick: TicketPick, basketball: Boolean) {
    val palette = LocalPTPalette.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Joins the non-blank league and kickoff label with a middle dot. A league "ABA" with a
        // blank kickoff gives "ABA", and two blanks give an empty string.
        val meta = listOf(pick.league, pick.kickoffLabel).filter { it.isNotBlank() }.joinToString(" · ")
        // The player layout needs both a basketball pick and isPlayerPick, so football picks
        // always use the match layout.
        if (basketball && pick.isPlayerPick) {
            if (meta.isNotBlank()) Text(meta, color = palette.muted, style = MaterialTheme.typography.labelSmall)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // weight(1f) gives the player name the leftover width and ellipsizes it, which
                // keeps the team label visible.
                Text(
                    "${index + 1}. ${pick.player}",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.ExtraBold,
                    color = palette.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                if (pick.team.isNotBlank()) {
                    Text(
                        pick.team,
                        color = palette.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            Text("${pick.tipCode} · ${pick.marketLabel}", color = palette.accent, fontWeight = FontWeight.SemiBold)
            Text("🏀 ${pick.home} – ${pick.away}", color = palette.muted, style = MaterialTheme.typography.bodySmall)
        } else {
            Text("${index + 1}. ${if (basketball) "🏀 " else ""}${pick.home} – ${pick.away}", fontWeight = FontWeight.Bold)
            // Football shows only the league. Basketball shows meta, or the league when meta is
            // blank.
            Text(if (basketball) meta.ifBlank { pick.league } else pick.league, color = palette.muted, style = MaterialTheme.typography.bodySmall)
            Text("${pick.tipCode} · ${pick.tipName}")
        }
        // The confidence label is added only for basketball picks whose label is not blank.
        Text(
            "Model: ${score(pick.modelScore)}%" +
                (if (basketball && pick.confidenceLabel.isNotBlank()) " · Pouzdanost: ${pick.confidenceLabel}" else ""),
            color = palette.accent,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The layout depends on whether player is non-blank, not on a flag as in GeneratedPickRow. Each
 * row ends with its own divider.
 */
@Composable
fun RemoteBasketballPickRow(index: Int, pick: RemotePick) {
    val palette = LocalPTPalette.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        if (pick.league.isNotBlank()) Text(pick.league, color = palette.muted, style = MaterialTheme.typography.labelSmall)
        if (pick.player.isNotBlank()) {
            Text("${index + 1}. ${pick.player}", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall)
            Text("${pick.tipCode} · ${pick.market}", color = palette.accent)
            Text("🏀 ${pick.home} – ${pick.away}", color = palette.muted, style = MaterialTheme.typography.bodySmall)
        } else {
            Text("${index + 1}. 🏀 ${pick.home} – ${pick.away}", fontWeight = FontWeight.SemiBold)
            Text("${pick.tipCode} · ${pick.market}", color = palette.accent)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("Model: ${score(pick.modelScore)}%", color = palette.accent, style = MaterialTheme.typography.bodySmall)
                // The final score is added only when both ftHome and ftAway are present. The
                // details text is skipped when both parts are missing.
                val details = buildList {
                    if (pick.ftHome != null && pick.ftAway != null) add("Kraj ${pick.ftHome}:${pick.ftAway}")
                    // A whole value prints as an integer, so 24.0 gives "Ostvareno 24"; 24.5 is
                    // formatted through score instead.
                    pick.actual?.let { add("Ostvareno ${if (it % 1.0 == 0.0) it.toInt().toString() else score(it)}") }
                }
                if (details.isNotEmpty()) {
                    Text(details.joinToString(" · "), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                }
            }
            // The badge sits at the right, next to the weighted column that takes the remaining
            // width.
            PTStatusBadge(pick.result)
        }
    }
    // The divider is outside the Column, so it goes into the caller's layout after the row rather
    // than inside its padding.
    HorizontalDivider(color = palette.divider)
}
