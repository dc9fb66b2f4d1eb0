/*
 * Drives the whole app under Robolectric. It fills the login form, finishes setup and waits for
 * the library to show an album, then draws the window into a PNG and prints every text in the
 * semantics tree. The rules run in their given order, so nativeGraphicsFirst is called before
 * createAndroidComposeRule launches MainActivity.
 */
package app.lanlania

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.lanlania.ui.nativeGraphicsFirst
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run command: starts the app under Robolectric as Android does (LanlaniaApp, then
 * MainActivity) against the music server stand-in, logs in, and saves the library screen as
 * target/lanlania.png and prints its visible text. Left out of `mvn test`; run with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RunApp {
    /** Native graphics' first call, before the activity starts (see [nativeGraphicsFirst]). */
    @get:Rule(order = 0) val nativeGraphics = TestRule { base, _ ->
        object : Statement() {
            // nativeGraphicsFirst runs before base.evaluate, because the inner compose rule starts
            // the activity inside that call.
            override fun evaluate() { nativeGraphicsFirst(); base.evaluate() }
        }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 20 s until some node's text contains the argument. This is a substring
     * match, so waitFor("Finish") also passes for a longer label that contains it.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun run() {
        waitFor("Welcome")
        // The three fields are filled in semantics tree order as server URL, user and password, so
        // this depends on the login screen's layout.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(Stubs.music)
        fields[1].performTextInput("demo")
        fields[2].performTextInput("sesame")
        rule.onNodeWithText("Continue").performClick()
        waitFor("Finish")
        rule.onNodeWithText("Finish").performClick()
        waitFor("Gold Coast Mornings")
        rule.waitForIdle()

        // The decor view is drawn on the UI thread into an ARGB bitmap of its own size; the PNG is
        // written under target/ relative to the working directory.
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val png = File("target/lanlania.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
        println("Visible text:")
        texts(rule.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
    }

    /**
     * Collects texts depth first, each node's own texts before its children's, so the printed
     * order follows the tree.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
