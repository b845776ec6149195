/*
 * Drives SettingsActivity on a tall 600 by 2400 dp screen, waiting for "Loading products" to
 * disappear before using the product pickers. It checks that the wallpaper's product picker, its
 * framing picker and the contrast slider write to Prefs. It also checks that the speed slider's
 * top stop stores 0, that Back finishes the activity, and that the lock-screen switch enqueues two
 * unique works.
 */
package space.dortatix.heliogram

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings, as the live wallpaper's settings open it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2400dp")
class SettingsTest {
    @get:Rule val settings = createAndroidComposeRule<SettingsActivity>()
    private val context get() = settings.activity

    /**
     * This waits up to 15 seconds until no node with the loading text remains.
     */
    private fun loaded() = settings.waitUntil(15_000) {
        settings.onAllNodesWithText("Loading products").fetchSemanticsNodes().isEmpty()
    }

    @Test fun choosesTheWallpapersWavelengthsFramingAndContrast() {
        settings.onNodeWithText("Live wallpaper").assertExists()
        settings.onNodeWithText("Lock screen").assertExists()
        loaded()
        // The wallpaper's picker comes first and shows the default product.
        settings.onAllNodesWithText("AIA 171")[0].performClick()
        // Choosing AIA 304 adds it to the default 171, so both are stored, in that order.
        settings.onNodeWithText("AIA 304").performClick()
        assertEquals(listOf("171", "304"), Prefs.wallpaperProducts(context))
        // The first framing picker is opened and Fill is chosen, which sets wallpaperFill.
        settings.onAllNodesWithText("Fit: the whole Sun, on black")[0].performClick()
        settings.onNodeWithText("Fill: covers the screen, edges cropped").performClick()
        assertTrue(Prefs.wallpaperFill(context))
        // The sliders: speed, the wallpaper's contrast, the lock screen's contrast.
        settings.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        // The second slider holds 0.5, stored within 0.01.
        assertEquals(0.5f, Prefs.wallpaperContrast(context), 0.01f)
    }

    @Test fun theSpeedsTopStopIsStoredAsFullSpeed() {
        val speed = settings.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
        // 12 is stored as 12 fps, and the label reads it back.
        speed.performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        assertEquals(12f, Prefs.movieFps(context), 0.01f)
        settings.onNodeWithText("Speed: 12 frames a second").assertExists()
        // 18, the top stop, is stored as 0 and shown as full, the same as the default, under which
        // the speed is 1.
        speed.performSemanticsAction(SemanticsActions.SetProgress) { it(18f) }
        assertEquals(0f, Prefs.movieFps(context))
        settings.onNodeWithText("Speed: full").assertExists()
    }

    @Test fun backFinishesIt() {
        settings.onNodeWithText("Back").performClick()
        // Back leaves the activity finishing.
        assertTrue(context.isFinishing)
    }

    @Test fun theLockScreenSwitchEnqueuesTheWork() {
        // onNode fails unless exactly one toggleable node exists, so the lock-screen switch has to
        // be the only one.
        settings.onNode(isToggleable()).performClick()
        assertTrue(Prefs.lockOn(context))
        val work = WorkManager.getInstance(context)
        // Each of the two unique works must have exactly one entry, and it must be enqueued.
        for (name in listOf("lock-screen", "lock-screen-now")) {
            assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(name).get().single().state)
        }
    }
}
