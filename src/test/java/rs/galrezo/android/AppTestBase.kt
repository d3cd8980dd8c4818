/*
 * Each test gets a fresh StubApiServer before it runs, and after it the launched activity is torn
 * down and the server stopped. Subclasses build state in a fixed order: signIn writes the token,
 * launch builds MainActivity, and click, waitText and waitFor then drive and poll the Compose UI
 * by its visible text.
 */
package rs.galrezo.android

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import rs.galrezo.stubs.StubApiServer

/** Starts the stand-in web API for each test and drives MainActivity through its screen. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * An empty compose rule starts no activity of its own, so node lookups and waits only work
     * once launch has built MainActivity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected lateinit var server: StubApiServer
    protected lateinit var activity: ActivityController<MainActivity>

    @Before
    fun startServer() {
        server = StubApiServer.start()
    }

    @After
    fun stopServer() {
        // activity is lateinit and is assigned only in launch, so tests that never launch skip
        // this teardown.
        if (::activity.isInitialized) activity.pause().stop().destroy()
        // Replies to calls still in flight resume on the main looper: run them before Robolectric clears it,
        // or Compose's main dispatcher waits for ever on the dropped message in the tests that follow.
        repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle() }
        server.stop()
    }

    /**
     * commit writes synchronously, so the token is already stored when a later launch starts the
     * activity; the token is returned for server lookups keyed by it.
     */
    protected fun signIn(): String =
        server.issueToken().also { app.getSharedPreferences("pt_account", 0).edit().putString("access_token", it).commit() }

    protected fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { activity = it }.setup().get()

    /**
     * waitUntil throws once the timeout passes with no matching node, which fails the test.
     */
    protected fun waitText(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    protected fun click(text: String, substring: Boolean = false) {
        waitText(text, substring)
        // Scrolling is tried but may fail for a node outside any scrollable container, which
        // runCatching ignores. The click is sent as the OnClick semantics action on the first
        // match, not as a touch.
        compose.onAllNodesWithText(text, substring).onFirst().apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    protected fun waitFor(timeout: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(timeout, condition)

    /**
     * Each call removes the next recorded started intent, so consecutive calls see successive
     * starts, and null means none is left.
     */
    protected fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity
}
