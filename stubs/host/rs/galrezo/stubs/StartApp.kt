// The host's part of a start (stubs/, not part of the app): starts the stand-in web API, launches
// MainActivity under Robolectric, waits for the first screen and saves it to target/start-screen.png.
package rs.galrezo.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rs.galrezo.android.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubApiServer.start()
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Tipovi · ", substring = true).fetchSemanticsNodes().isNotEmpty() }
            val shot = File("target/start-screen.png")
            shot.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("First screen saved to ${shot.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
