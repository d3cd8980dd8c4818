// The host's part of a start (stubs/, not part of the app): starts the stand-in web API, launches
// MainActivity under Robolectric, waits for the first screen and saves it to target/start-screen.png.
package rs.galrezo.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import rs.galrezo.android.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubApiServer.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Tipovi · ", substring = true).fetchSemanticsNodes().isNotEmpty() }
            val shot = File("target/start-screen.png")
            compose.waitForIdle()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("First screen saved to ${shot.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
