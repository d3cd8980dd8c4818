/*
 * Holds the recommendations screen's fixed button texts, day labels and its empty-list message as
 * composable lambdas created once, when the object is first accessed. Each is readable through a
 * getter named after its field. Three shapes are used: RowScope lambdas for
 * button content, receiverless ones for plain labels, and one LazyItemScope lambda for content
 * inside a lazy list item. Field names such as retryLabel and refreshHistoryLabel also exist in
 * the main activity's object, but these are separate private fields with their own keys and, for
 * refreshHistoryLabel, different text.
 */
@file:Suppress("unused", "UNCHECKED_CAST")

package rs.galrezo.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

// Shared, stateless composable labels and messages used by the recommendations screen.
object RecommendationsScreenLabels {
  private val openOfficialTicketLabel = composableLambdaInstance(873023057, false,
    @Composable fun RowScope.() { Text("Otvori zvanični tiket") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val openOnSiteLabel = composableLambdaInstance(741748447, false,
    @Composable fun RowScope.() { Text("Otvori na sajtu") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val openAccountLabel = composableLambdaInstance(-897525614, false,
    @Composable fun RowScope.() { Text("Otvori nalog") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  /**
   * The today and tomorrow labels take no receiver, so they fit slots without a scope, and each
   * has its own key, so they never share an instance.
   */
  private val todayLabel = composableLambdaInstance(-1881375074, false,
    @Composable fun() { Text("Danas") }).unchecked<Function2<Composer, Int, Unit>>()

  private val tomorrowLabel = composableLambdaInstance(1287148053, false,
    @Composable fun() { Text("Sutra") }).unchecked<Function2<Composer, Int, Unit>>()

  private val refreshLabel = composableLambdaInstance(697553832, false,
    @Composable fun RowScope.() { Text("Osveži") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val refreshHistoryLabel = composableLambdaInstance(1972315054, false,
    @Composable fun RowScope.() { Text("Osveži istoriju") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val retryLabel = composableLambdaInstance(-1085845181, false,
    @Composable fun RowScope.() { Text("Pokušaj ponovo") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val loadMoreTicketsLabel = composableLambdaInstance(-1996724924, false,
    @Composable fun RowScope.() { Text("Učitaj još tiketa") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  /**
   * Because it is typed with a LazyItemScope receiver, it can only be invoked within a
   * LazyItemScope, such as a lazy list's item content.
   */
  private val emptyDayMessage = composableLambdaInstance(-1947552593, false,
    @Composable fun LazyItemScope.() {
      // Unlike the other labels, it sets a color, read from MaterialTheme at composition time, so
      // it follows the active color scheme rather than the default text color.
      Text(
        "Za izabrani dan još nema objavljenih predloga u ovoj kategoriji.",
        color = MaterialTheme.colorScheme.onSurfaceVariant
      )
    }).unchecked<Function3<LazyItemScope, Composer, Int, Unit>>()

  private val ticketAnalysisLabel = composableLambdaInstance(623908015, false,
    @Composable fun RowScope.() { Text("Detaljna analiza tiketa") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val matchAnalysisLabel = composableLambdaInstance(-1872606230, false,
    @Composable fun RowScope.() { Text("Detaljna analiza utakmice") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  fun getRetryLabel(): Function3<RowScope, Composer, Int, Unit> {
    return retryLabel
  }

  fun getMatchAnalysisLabel(): Function3<RowScope, Composer, Int, Unit> {
    return matchAnalysisLabel
  }

  fun getTodayLabel(): Function2<Composer, Int, Unit> {
    return todayLabel
  }

  /**
   * This is the only getter here that returns the LazyItemScope form, and like the rest it returns
   * the stored instance rather than building a new lambda.
   */
  fun getEmptyDayMessage(): Function3<LazyItemScope, Composer, Int, Unit> {
    return emptyDayMessage
  }

  fun getLoadMoreTicketsLabel(): Function3<RowScope, Composer, Int, Unit> {
    return loadMoreTicketsLabel
  }

  fun getOpenAccountLabel(): Function3<RowScope, Composer, Int, Unit> {
    return openAccountLabel
  }

  fun getTomorrowLabel(): Function2<Composer, Int, Unit> {
    return tomorrowLabel
  }

  fun getRefreshHistoryLabel(): Function3<RowScope, Composer, Int, Unit> {
    return refreshHistoryLabel
  }

  fun getTicketAnalysisLabel(): Function3<RowScope, Composer, Int, Unit> {
    return ticketAnalysisLabel
  }

  fun getRefreshLabel(): Function3<RowScope, Composer, Int, Unit> {
    return refreshLabel
  }

  fun getOpenOnSiteLabel(): Function3<RowScope, Composer, Int, Unit> {
    return openOnSiteLabel
  }

  fun getOpenOfficialTicketLabel(): Function3<RowScope, Composer, Int, Unit> {
    return openOfficialTicketLabel
  }
}
