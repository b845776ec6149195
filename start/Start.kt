package space.dortatix.heliogram

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on Robolectric, its host here: what a phone does when the app is launched (the
 * manifest's androidx.startup provider, which initialises WorkManager, then MainActivity), against
 * the stub servers. It waits until the products and their posters show, prints the texts on the
 * screen and saves a screenshot to target/start.png. Run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class Start {
    @get:Rule val screen = createEmptyComposeRule()

    private fun texts() = screen.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }

    @Test fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "space.dortatix.heliogram.androidx-startup")
        val app = ActivityScenario.launch(MainActivity::class.java)
        // Products are listed, and each poster has replaced its "..." placeholder.
        screen.waitUntil(30_000) { texts().let { "Fetching..." !in it && "..." !in it } }
        texts().forEach(::println)
        app.onActivity { activity ->
            val view = activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start.png")
        }
    }
}
