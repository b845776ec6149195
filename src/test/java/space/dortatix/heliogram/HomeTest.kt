/*
 * Drives MainActivity through Compose tests on a 1000 by 1200 dp screen against the stub servers'
 * sample data. Loading is asynchronous, so the tests wait up to 15 seconds for text to appear.
 * They check the product list, the offline message, that dismissing the update banner survives a
 * recreate, the store card's intent, and that the widget refresh work is enqueued.
 */
package space.dortatix.heliogram

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home against the stub servers' sample data (stubs/www). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1200dp")
class HomeTest {
    @get:Rule val home = createAndroidComposeRule<MainActivity>()
    /**
     * fetchSemanticsNodes over all matches returns an empty list instead of failing, so it can be
     * polled until the text shows.
     */
    private fun waitFor(text: String) =
        home.waitUntil(15_000) { home.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun listsTheProductsThatHaveAVideo() {
        waitFor("AIA 171")
        home.onNodeWithText("Heliogram").assertExists()
        home.onNodeWithText("AIA 304").assertExists()
        home.onNodeWithText("AIA 193").assertExists()
        home.onNodeWithText("HMI Magnetogram").assertDoesNotExist()
        home.onNodeWithText("Version ${BuildConfig.VERSION_NAME}").assertExists()
        // Opening Home has queued unique work named sun-widget; exactly one entry is expected, and
        // it must be ENQUEUED.
        val refresh = WorkManager.getInstance(home.activity).getWorkInfosForUniqueWork("sun-widget").get()
        assertEquals(WorkInfo.State.ENQUEUED, refresh.single().state)
    }

    @Test fun saysSoWhenTheServerCanNotBeHad() {
        offline {
            // Recreating inside offline makes Home load again there, because the first load
            // happened when the rule started the activity.
            home.activityRule.scenario.recreate()
            waitFor("Nothing for sale here.")
        }
    }

    @Test fun laterDismissesTheUpdateForGood() {
        waitFor("Heliogram 1.1 is available")
        home.onNodeWithText("Later").performClick()
        home.onNodeWithText("Heliogram 1.1 is available").assertDoesNotExist()
        // Later stores 2 in Prefs.updateDismissed; after the recreate and a fresh load, the banner
        // stays hidden.
        assertEquals(2, Prefs.updateDismissed(home.activity))
        home.activityRule.scenario.recreate()
        waitFor("AIA 171")
        home.onNodeWithText("Heliogram 1.1 is available").assertDoesNotExist()
    }

    @Test fun theStoreCardOpensTheStore() {
        home.onNodeWithText("Invest in Heliogram").performClick()
        // nextStartedActivity removes the intent it returns, so the check below sees only the
        // second open.
        val opened = shadowOf(home.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Store.home, opened.dataString)
        // As from a widget or the application, which has no task to start it in.
        Store.open(home.activity.application, Store.home)
        assertEquals(Store.home, shadowOf(home.activity.application).nextStartedActivity.dataString)
    }
}
