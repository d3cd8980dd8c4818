/*
 * Checks the app's rules and error paths through its Compose screens and its link parsing. Each UI
 * test first sets server flags or saved preferences, then calls launch(), clicks buttons by their
 * text and waits for the expected message. The order matters: a flag must be set before the launch
 * or the click whose request reads it. The link test calls AppLinks.parse and trustedLink directly
 * and never launches the app.
 */
package rs.galrezo.android

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules and error paths that the jobs rest on. */
class RulesTest : AppTestBase() {
    /**
     * Picks a slider by its index among all nodes that expose SetProgress, in the order Compose
     * returns them. The wait lets the next step see the recomposed screen.
     */
    private fun slide(index: Int, value: Float) {
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        compose.waitForIdle()
    }

    @Test
    fun generatorReportsAnEmptyCatalogueThenEmptyAndPartialTickets() {
        server.emptyCatalogue = true
        // The saved selection of type 2 stays selected once the catalogue loads, which the later
        // Tipovi · 1/9 label checks.
        LocalTicketStore(app).saveTypes(listOf("2"))
        launch()
        waitText("Server nije vratio nijedan aktivan tip. Proveri /api/options.php.")
        // The flag is cleared before the retry click so that the next options.php request returns
        // types again.
        server.emptyCatalogue = false
        click("Pokušaj ponovo")
        waitText("Tipovi · 1/9")
        slide(1, 90f)
        click("Generiši tiket")
        waitText("Server je odgovorio, ali trenutno nema nijednog para", substring = true)
        // The expected message names 7 pairs found out of the 10 requested, so the ticket is
        // partial.
        click("Svi tipovi")
        slide(0, 10f)
        click("Generiši tiket")
        waitText("Pronađeno je 7 od traženih 10 parova", substring = true)
        waitText("Tiket · ", substring = true)
    }

    @Test
    fun accountCallsReportAnExpiredSessionAndANonJsonReply() {
        // A stored token that the server does not know makes account calls come back with 401,
        // which the app shows as an expired session.
        app.getSharedPreferences("pt_account", 0).edit().putString("access_token", "expired").commit()
        launch()
        click("Nalog")
        click("Sinhronizuj")
        waitText("Sesija je istekla. Prijavi se ponovo.")
        // Waits until Sinhronizuj is enabled again, because a click on the disabled button would
        // not send the second request.
        waitFor { compose.onAllNodes(hasText("Sinhronizuj") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // rawReplyOnce applies only to the next request to this path, which gets status 500 with
        // an HTML body.
        server.rawReplyOnce = "/api/mobile-account.php" to "<html>Fatal error</html>"
        click("Sinhronizuj")
        waitText("Server nije vratio JSON (HTTP 500).")
    }

    @Test
    fun linksOutsideTheKnownHttpsHostsAreRefused() {
        // Only https on the known host with a positive ticket id parses. An http link, another
        // host or id 0 gives null.
        assertEquals(AppLinkRoute.DailyTicket(5), AppLinks.parse(Uri.parse("https://ticket-app.example/tiket/5")))
        assertEquals(null, AppLinks.parse(Uri.parse("http://ticket-app.example/nalog")))
        assertEquals(null, AppLinks.parse(Uri.parse("https://phish.example/nalog")))
        assertEquals(null, AppLinks.parse(Uri.parse("https://ticket-app.example/tiket/0")))
        // trustedLink also refuses an explicit port and user info, not just unknown hosts.
        assertTrue(trustedLink("https://site-one.example/tiket"))
        assertFalse(trustedLink("https://site-one.example:8443/tiket"))
        assertFalse(trustedLink("https://user@site-two.example/"))
        assertFalse(trustedLink("https://phish.example/"))
    }

    @Test
    fun anUpdateFeedWithAForeignUrlIsIgnored() {
        // A higher version code paired with an APK address on an unknown host must give the
        // untrusted-source message and no update dialog.
        server.feedVersionCode = 99
        server.feedApkUrl = "https://mirror.example/downloads/android/app.apk"
        launch()
        click("Nalog")
        click("Proveri ažuriranje")
        waitText("Nepouzdan izvor ažuriranja.")
        assertTrue(compose.onAllNodesWithText("Nova verzija aplikacije").fetchSemanticsNodes().isEmpty())
    }
}
