/*
 * The start command's launcher (mvn -Pstart test), the host's part only: it starts the stand-ins,
 * launches MainActivity under Robolectric, lets it run for -Dstart.millis (default 3000 ms) and
 * saves a PNG of the screen to -Dstart.screen (default target/screen.png).
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import com.zenrelix.remote.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        StandIns.start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val end = System.currentTimeMillis() + (System.getProperty("start.millis")?.let(java.lang.Long::parseLong) ?: 3000L)
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(50)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(screen))
                val out = File(System.getProperty("start.screen", "target/screen.png"))
                out.parentFile?.mkdirs()
                out.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen: $out")
            }
        }
    }
}
