/*
 * Builds each fixed button label, title and search label for the main activity's screens once, as
 * composable lambdas held in private fields. It hands them out through getters named after each
 * field. Lambdas that receive a RowScope match Material3 button content slots, while
 * the receiverless ones fit slots that take plain composable content. The object is initialized on
 * first access, so all of these lambdas are created together and every later getter call returns
 * the very same instance. The suppressions cover the unchecked casts to Function2 and Function3,
 * and the RowScope receivers that the label bodies never use.
 */
@file:Suppress("UnusedReceiverParameter", "unused", "UNCHECKED_CAST")

package rs.galrezo.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda

/**
 * A cast that the compiler leaves unchecked: a ComposableLambda implements every FunctionN, but a
 * checked Kotlin cast to a function type reads its arity as 2 and fails.
 */
internal fun <T> Any.unchecked(): T = this as T

/**
 * The Compose compiler already makes each composable function literal a ComposableLambda of its
 * own; wrapping that once more makes the runtime's call fail its arity check, so it is kept as is.
 */
internal fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): ComposableLambda =
    block as? ComposableLambda ?: androidx.compose.runtime.internal.composableLambdaInstance(key, tracked, block)

// Shared, stateless composable labels and titles used by MainActivity screens.
object MainActivityLabels {
  /**
   * The first argument is the key composableLambdaInstance gives this lambda, and false leaves it
   * untracked, which suits a body that reads no state. The cast exposes it as a plain function
   * type whose trailing Composer and Int parameters are the ones the Compose runtime passes in.
   */
  private val downloadUpdateLabel = composableLambdaInstance(-814162086, false,
    @Composable fun RowScope.() { Text("Preuzmi ažuriranje") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val laterLabel = composableLambdaInstance(-1686572648, false,
    @Composable fun RowScope.() { Text("Kasnije") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  /**
   * This lambda is receiverless, unlike the button labels, so it can fill any slot typed as plain
   * composable content with no scope.
   */
  private val newVersionTitle = composableLambdaInstance(-1444953421, false,
    @Composable fun() { Text("Nova verzija aplikacije") }).unchecked<Function2<Composer, Int, Unit>>()

  private val searchTipsLabel = composableLambdaInstance(-1737572024, false,
    @Composable fun() { Text("Pretraži tipove") }).unchecked<Function2<Composer, Int, Unit>>()

  /**
   * It shows the same text as retrySearchLabel but is a separate instance with its own key, so the
   * two getters never return the same object.
   */
  private val retryLabel = composableLambdaInstance(-41854754, false,
    @Composable fun RowScope.() { Text("Pokušaj ponovo") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val shareTextLabel = composableLambdaInstance(-1620536047, false,
    @Composable fun RowScope.() { Text("Podeli tekst") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val sharePngLabel = composableLambdaInstance(1701055930, false,
    @Composable fun RowScope.() { Text("Podeli PNG sliku tiketa") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val refreshHistoryLabel = composableLambdaInstance(-113841223, false,
    @Composable fun RowScope.() { Text("Osveži istoriju i statistiku") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val openForSharingLabel = composableLambdaInstance(1410665162, false,
    @Composable fun RowScope.() { Text("Otvori za deljenje") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val loadMoreLabel = composableLambdaInstance(901965586, false,
    @Composable fun RowScope.() { Text("Učitaj još") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val tipSearchTitle = composableLambdaInstance(-368212825, false,
    @Composable fun() { Text("Pretraga tipova") }).unchecked<Function2<Composer, Int, Unit>>()

  private val retrySearchLabel = composableLambdaInstance(-1093499500, false,
    @Composable fun RowScope.() { Text("Pokušaj ponovo") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val saveMyTipsLabel = composableLambdaInstance(676574737, false,
    @Composable fun RowScope.() { Text("Sačuvaj moje tipove") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val browserLoginLabel = composableLambdaInstance(1114199437, false,
    @Composable fun RowScope.() { Text("Prijava preko browsera") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val syncLabel = composableLambdaInstance(-531606980, false,
    @Composable fun RowScope.() { Text("Sinhronizuj") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val logoutLabel = composableLambdaInstance(1557409735, false,
    @Composable fun RowScope.() { Text("Odjava") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val searchDailyTipsLabel = composableLambdaInstance(607796825, false,
    @Composable fun() { Text("Pretraži dnevne tipove") }).unchecked<Function2<Composer, Int, Unit>>()

  /**
   * This is the longest label here, and the lambda sets no modifier or overflow handling, so its
   * layout inside a RowScope button is left entirely to the surrounding row.
   */
  private val saveSettingsLabel = composableLambdaInstance(155557679, false,
    @Composable fun RowScope.() { Text("Sačuvaj podešavanja na oba sajta") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val openWebSettingsLabel = composableLambdaInstance(-1303580346, false,
    @Composable fun RowScope.() { Text("Otvori web podešavanja") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  private val downloadNewVersionLabel = composableLambdaInstance(-1417553333, false,
    @Composable fun RowScope.() { Text("Preuzmi novu verziju") }).unchecked<Function3<RowScope, Composer, Int, Unit>>()

  /**
   * Each getter returns the stored field and never builds a new lambda.
   */
  fun getRetrySearchLabel(): Function3<RowScope, Composer, Int, Unit> {
    return retrySearchLabel
  }

  fun getRefreshHistoryLabel(): Function3<RowScope, Composer, Int, Unit> {
    return refreshHistoryLabel
  }

  fun getOpenWebSettingsLabel(): Function3<RowScope, Composer, Int, Unit> {
    return openWebSettingsLabel
  }

  fun getDownloadNewVersionLabel(): Function3<RowScope, Composer, Int, Unit> {
    return downloadNewVersionLabel
  }

  /**
   * It returns the two-parameter form, so callers pass it where the content takes no scope
   * receiver.
   */
  fun getNewVersionTitle(): Function2<Composer, Int, Unit> {
    return newVersionTitle
  }

  fun getShareTextLabel(): Function3<RowScope, Composer, Int, Unit> {
    return shareTextLabel
  }

  fun getLaterLabel(): Function3<RowScope, Composer, Int, Unit> {
    return laterLabel
  }

  fun getSearchTipsLabel(): Function2<Composer, Int, Unit> {
    return searchTipsLabel
  }

  fun getTipSearchTitle(): Function2<Composer, Int, Unit> {
    return tipSearchTitle
  }

  fun getRetryLabel(): Function3<RowScope, Composer, Int, Unit> {
    return retryLabel
  }

  fun getSyncLabel(): Function3<RowScope, Composer, Int, Unit> {
    return syncLabel
  }

  fun getDownloadUpdateLabel(): Function3<RowScope, Composer, Int, Unit> {
    return downloadUpdateLabel
  }

  fun getBrowserLoginLabel(): Function3<RowScope, Composer, Int, Unit> {
    return browserLoginLabel
  }

  fun getOpenForSharingLabel(): Function3<RowScope, Composer, Int, Unit> {
    return openForSharingLabel
  }

  fun getSaveSettingsLabel(): Function3<RowScope, Composer, Int, Unit> {
    return saveSettingsLabel
  }

  fun getLogoutLabel(): Function3<RowScope, Composer, Int, Unit> {
    return logoutLabel
  }

  fun getSharePngLabel(): Function3<RowScope, Composer, Int, Unit> {
    return sharePngLabel
  }

  fun getSearchDailyTipsLabel(): Function2<Composer, Int, Unit> {
    return searchDailyTipsLabel
  }

  fun getSaveMyTipsLabel(): Function3<RowScope, Composer, Int, Unit> {
    return saveMyTipsLabel
  }

  /**
   * Like every getter here, it has no side effects and may be called on each recomposition. It
   * always yields the one instance created at initialization, which lets Compose see an unchanged
   * parameter.
   */
  fun getLoadMoreLabel(): Function3<RowScope, Composer, Int, Unit> {
    return loadMoreLabel
  }
}
