/*
 * STAND-IN for the device: does the host's part only. Under Robolectric it starts MainActivity
 * (whose API setting points at the stand-in backend through -Dsellavik.baseUrl), waits, saves a
 * screenshot to target/launch.png and prints the texts on screen. It is not a test: run it with
 *   mvn -B test -Dtest=LaunchApp -Dsellavik.baseUrl=http://127.0.0.1:8080/
 */
package ru.sellavik.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.sellavik.app.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val until = System.currentTimeMillis() + (System.getProperty("sellavik.waitMs") ?: "3000").toLong()
            while (System.currentTimeMillis() < until) {
                compose.waitForIdle()
                Thread.sleep(100)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(image))
                File("target/launch.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: target/launch.png")
            for (node in compose.onAllNodes(hasAnyText(), useUnmergedTree = true).fetchSemanticsNodes()) {
                val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                texts.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let { println("TEXT: " + it.joinToString(" | ")) }
            }
        }
    }

    private fun hasAnyText() = hasText("", substring = true) or hasContentDescription("", substring = true) or hasSetTextAction()
}
