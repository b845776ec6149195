package space.dortatix.heliogram

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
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
    private val secure = HttpsURLConnection.getDefaultSSLSocketFactory()

    @After fun reconnect() = HttpsURLConnection.setDefaultSSLSocketFactory(secure)

    private fun waitFor(text: String) =
        home.waitUntil(15_000) { home.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun listsTheProductsThatHaveAVideo() {
        waitFor("AIA 171")
        home.onNodeWithText("Heliogram").assertExists()
        home.onNodeWithText("AIA 304").assertExists()
        home.onNodeWithText("AIA 193").assertExists()
        home.onNodeWithText("HMI Magnetogram").assertDoesNotExist()
        home.onNodeWithText("Version ${BuildConfig.VERSION_NAME}").assertExists()
    }

    @Test fun saysSoWhenTheServerCanNotBeHad() {
        // From now on no server is trusted, so every fetch fails.
        val trustsNone = TrustManagerFactory.getInstance("PKIX")
            .apply { init(KeyStore.getInstance("PKCS12").apply { load(null) }) }
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, trustsNone.trustManagers, null) }.socketFactory)
        home.activityRule.scenario.recreate()
        waitFor("Nothing for sale here.")
    }

    @Test fun laterDismissesTheUpdateForGood() {
        waitFor("Heliogram 1.1 is available")
        home.onNodeWithText("Later").performClick()
        home.onNodeWithText("Heliogram 1.1 is available").assertDoesNotExist()
        assertEquals(2, Prefs.updateDismissed(home.activity))
        home.activityRule.scenario.recreate()
        waitFor("AIA 171")
        home.onNodeWithText("Heliogram 1.1 is available").assertDoesNotExist()
    }

    @Test fun theStoreCardOpensTheStore() {
        home.onNodeWithText("Invest in Heliogram").performClick()
        val opened = shadowOf(home.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Store.home, opened.dataString)
    }
}
