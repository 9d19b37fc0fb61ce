package tv.dorvolio.player

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric against the stand-in server (or the config address given with
 * -Dremote.config.url), prints what the screen shows and writes it to target/screen.png.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * Reading StandIn.url starts the server and sets the config property, unless one was given on
     * the command line.
     */
    init { System.getProperty("remote.config.url") ?: StandIn.url }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // The remote config is fetched in the background at start.
        Thread.sleep(2000)
        rule.waitForIdle()
        // Int.MAX_VALUE prints the whole tree with no depth limit.
        println(rule.onRoot().printToString(Int.MAX_VALUE))
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
