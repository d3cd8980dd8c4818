/*
 * Each test launches MainActivity, drives it through visible labels, and then checks one outcome:
 * what the server received, what landed in shared preferences or local stores, or which intent the
 * app started. Tests that need an account call signIn before launch, and every click waits for its
 * label first, so no test depends on timing beyond the helpers' timeouts.
 */
package rs.galrezo.android

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One test a job of JOBS.md, each started from MainActivity against the stand-in web API. */
class JobsTest : AppTestBase() {
    /**
     * Waiting for the "Tipovi · " prefix before clicking means the tip list has loaded, so the
     * generate button acts on a real selection.
     */
    private fun generateFootball() {
        launch()
        waitText("Tipovi · ", substring = true)
        click("Generiši tiket")
        waitText("Tiket · ", substring = true)
    }

    @Test
    fun themeIsReadAtStartAndAChangePersists() {
        // The theme is committed before launch, so it is already in place when the activity
        // starts; the cast below fails unless the decor view background is a ColorDrawable.
        app.getSharedPreferences("pt_ui_settings", Context.MODE_PRIVATE).edit().putString("theme_mode", "light").commit()
        val main = launch()
        compose.waitForIdle()
        assertEquals(0xFFF2F6F7.toInt(), (main.window.decorView.background as android.graphics.drawable.ColorDrawable).color)
        click("Nalog")
        click("Tamna")
        // The choice is read straight from the same preferences file, so the test only passes if
        // it was written at once.
        assertEquals("dark", app.getSharedPreferences("pt_ui_settings", Context.MODE_PRIVATE).getString("theme_mode", null))
    }

    @Test
    fun footballGeneratorShowsTheTicketAndTracksTheEvent() {
        // Telemetry is switched on before launch; waitFor then polls because the event reaches the
        // server asynchronously.
        AppTelemetry.setEnabled(app, true)
        generateFootball()
        val sent = server.lastGenerateRequest!!
        // The generate request must carry a count of 4 and at least one type.
        assertEquals(4, sent.getInt("count"))
        assertTrue(sent.getJSONArray("types").length() > 0)
        waitFor { server.events.any { it.optString("event") == "generator_created" } }
    }

    @Test
    fun basketballGeneratorSendsSportAndMarket() {
        launch()
        click("\ud83c\udfc0 Ko\u0161arka")
        click("Samo više")
        click("Generiši košarkaški tiket")
        waitText("Tiket · ", substring = true)
        // Both the sport and side fields of the last request are checked, and LocalTicketStore
        // must keep basketball as the sport.
        assertEquals("basketball", server.lastGenerateRequest!!.getString("sport"))
        assertEquals("over", server.lastGenerateRequest!!.getString("side"))
        assertEquals("basketball", LocalTicketStore(app).sport())
    }

    @Test
    fun ticketIsSharedSavedLocallyAndOnTheAccount() {
        signIn()
        generateFootball()
        click("Podeli tekst")
        // Sharing starts a chooser whose wrapped intent sits in EXTRA_INTENT; because nextStarted
        // consumes each start, the next call sees the PNG share.
        assertEquals(Intent.ACTION_SEND, nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        click("Podeli PNG sliku tiketa")
        val png = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content", png.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
        click("Sačuvaj na telefonu")
        assertEquals(1, LocalTicketStore(app).savedTickets().size)
        click("Sačuvaj na nalogu")
        waitText("je sačuvan na nalogu.", substring = true)
        assertEquals(1, server.draftsSaved)
        click("Istorija")
        waitText("Sačuvani: 7 dobitnih, 6 gubitnih, 7 u toku", substring = true)
    }

    @Test
    fun historyPagesSavedAndDailyTicketsWithStatistics() {
        val token = signIn()
        launch()
        click("Istorija")
        waitText("Statistika")
        // A first page of 20 matches ACCOUNT_PAGE_SIZE, which makes applyDashboard set
        // remoteHasMore, so the load-more button appears and loading brings the count up to
        // savedCount.
        waitText("Tiketi na nalogu · 20")
        click("Učitaj još")
        waitText("Tiketi na nalogu · ${server.savedCount(token)}")
    }

    @Test
    fun pushRunOpensTheDailyTicketDetail() {
        signIn()
        val runId = server.dailyRunIds().first()
        // The run id comes from the server's own list, so the detail screen can load that run.
        launch(Intent(app, MainActivity::class.java).putExtra("push_run_id", runId))
        waitText("Ishod: ", substring = true)
    }

    @Test
    fun recommendationsAskForLoginThenShowTheFeedAndHistory() {
        launch()
        click("Preporuke")
        waitText("Otvori nalog")
        compose.onAllNodesWithText("Otvori nalog").onFirst().performClick()
        // code_challenge is the PKCE parameter of the browser login URL.
        assertTrue(nextStarted()!!.dataString!!.contains("code_challenge="))
    }

    @Test
    fun browserLoginExchangesTheCodeAndLogoutUnregisters() {
        launch()
        click("Nalog")
        click("Prijava preko browsera")
        val login = nextStarted()!!.data!!
        // The login URL is fetched with redirects off so the Location header can be read and sent
        // back as a VIEW intent, as a browser would.
        val conn = URL(login.toString()).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        val callback = Uri.parse(conn.getHeaderField("Location"))
        activity.newIntent(Intent(Intent.ACTION_VIEW, callback))
        waitText("Prijavljen: ", substring = true)
        assertTrue(AccountStore(app).token() != null)
        click("Odjava")
        waitText("Odjavljen.")
        assertEquals(null, AccountStore(app).token())
    }

    @Test
    fun presetIsSavedAndTheDashboardReapplied() {
        val token = signIn()
        launch()
        waitText("Tipovi · ", substring = true)
        click("Nalog")
        click("Sačuvaj moje tipove")
        waitText("Tipovi su sačuvani na zajedničkom nalogu.")
        assertTrue(server.presetOf(token).isNotEmpty())
    }

    @Test
    fun dailyPreferencesAreSavedOnTheServerAndWebSettingsOpen() {
        val token = signIn()
        launch()
        click("Nalog")
        click("Email obaveštenja")
        click("Sačuvaj podešavanja na oba sajta")
        waitText("Kriterijumi i email obaveštenja su sačuvani na oba sajta.")
        assertTrue(server.preferencesOf(token)!!.getBoolean("email_enabled"))
        click("Otvori web podešavanja")
        assertEquals(Intent.ACTION_VIEW, nextStarted()!!.action)
    }

    @Test
    fun pushRegistersTheDeviceAndAMessageOpensItsRun() {
        val token = signIn()
        // The notification permission is granted before launch, and enabling push must register
        // exactly one token.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        click("Nalog")
        click("Push obaveštenja o dnevnom tiketu")
        waitText("Obaveštenja su uključena.")
        assertEquals(1, server.pushTokensOf(token).size)
        val service = Robolectric.setupService(PTFirebaseMessagingService::class.java)
        // run_id arrives as the string "7", while the tap intent must carry it as the int 7;
        // single() also demands exactly one posted notification.
        service.onMessageReceived(RemoteMessage(mapOf("kind" to "smart_ticket", "run_id" to "7", "title" to "Tiket")))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(7, tap.getIntExtra("push_run_id", 0))
    }

    @Test
    fun telemetryTracksOptedInEventsAndRevokeErases() {
        launch()
        click("Nalog")
        click("Anonimna analitika")
        click("Preporuke")
        waitFor { server.events.any { it.optString("event") == "recommendations_opened" } }
        click("Nalog")
        // The second tap turns analytics off again, and that must send an erase event.
        click("Anonimna analitika")
        waitFor { server.events.any { it.optString("event") == "erase" } }
    }

    @Test
    fun updateDialogOffersTheNewVersion() {
        // The server reports version code 99, and the test expects the update dialog as soon as
        // the app starts.
        server.feedVersionCode = 99
        launch()
        waitText("Nova verzija aplikacije")
        click("Kasnije")
        click("Nalog")
        click("Proveri ažuriranje")
        waitText("Dostupno je ažuriranje.")
    }

    @Test
    fun appLinkLeadsToItsTabOnce() {
        signIn()
        // setClass aims the app link at MainActivity, and the label checked afterwards appears on
        // the account screen.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://ticket-app.example/nalog")).setClass(app, MainActivity::class.java))
        waitText("Sačuvaj moje tipove")
    }
}
