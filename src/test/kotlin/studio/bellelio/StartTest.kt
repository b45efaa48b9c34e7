/*
 * Checks the welcome texts and the disabled Create account button. It then draws the activity's
 * decor view into a bitmap on the UI thread and saves it as a PNG. NATIVE graphics mode is what
 * lets that drawing produce real pixels under Robolectric.
 */
package studio.bellelio

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsNotEnabled
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The start: with no session kept, MainActivity shows the welcome screen. Also writes target/screens/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun welcomeScreen() {
        waitFor("A spark starts", substring = true)
        waitFor("I accept the Privacy Policy.")
        waitFor("I confirm I am 18 or older.")
        waitFor("Create account").assertIsNotEnabled()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File("target/screens/start.png").absoluteFile
        // mkdirs creates the folder when it is absent and changes nothing when it already exists.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start screen written to $file")
    }
}
