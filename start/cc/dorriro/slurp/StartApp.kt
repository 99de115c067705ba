// The start command (README): launches the API stand-in, points the app at it, starts MainActivity
// under Robolectric, prints the texts on screen and saves a screenshot to target/start.png.
package cc.dorriro.slurp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.dorriro.slurp.data.auth.AuthState
import cc.dorriro.slurp.data.auth.AuthStateManager
import cc.dorriro.slurp.stubs.ApiStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowServiceManager

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The empty rule launches no activity of its own; it finds the Compose content of the activity
     * that ActivityScenario starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val stub = ApiStub()
        // Set before the launch, so the app is already pointed at the stub when MainActivity
        // starts.
        System.setProperty("slurp.api.url", stub.start())
        // The framework's credential service never answers under Robolectric.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(20_000) { AuthStateManager.authState.value != AuthState.Loading }
            compose.waitForIdle()
            val withText = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
            // The unmerged tree lists each text node separately, and flatMap is needed because
            // Text holds a list of strings.
            compose.onAllNodes(withText, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Real drawing into the bitmap relies on the NATIVE graphics mode set on the
                // class.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality of 100 is ignored; the target folder must
                // already exist.
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        stub.stop()
    }
}
