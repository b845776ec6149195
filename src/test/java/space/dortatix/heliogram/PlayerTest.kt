/*
 * Opens PlayerActivity the way Home does. It taps AIA 171 on MainActivity, takes the intent
 * Robolectric recorded, checks that the intent targets PlayerActivity, and launches it in its own
 * scenario, waiting until Save shows. Node lookups still go through screen, the MainActivity rule.
 * The tests cover the movie loaded into ExoPlayer, pinch zoom, drag and reset, saving and sharing
 * through Exports, the store link and the live wallpaper picker.
 */
package space.dortatix.heliogram

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeRight
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The player as Home opens it: AIA 171 of the stub's index, tapped on Home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1200dp")
class PlayerTest {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, so the application is read at each use, after the rule has started the
     * activity.
     */
    private val app get() = screen.activity.application

    private fun shows(text: String) = screen.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun openFromHome(): ActivityScenario<PlayerActivity> {
        screen.waitUntil(15_000) { shows("AIA 171") }
        screen.onNodeWithText("AIA 171").performClick()
        // Robolectric records the started intent without launching it, so the scenario below does
        // the launch.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, PlayerActivity::class.java), intent.component)
        return ActivityScenario.launch<PlayerActivity>(intent).also { screen.waitUntil { shows("Save") } }
    }

    private fun pick(button: String, item: String) {
        screen.onNodeWithText(button).performClick()
        screen.onNodeWithText(item).performClick()
    }

    @Test fun playsTheTappedProductsMovie() {
        // The player is reached by reflection through the backing field of a delegated property,
        // player$delegate, which holds a MutableState; renaming the property or making it stop
        // being delegated breaks this test.
        openFromHome().onActivity { player ->
            val state = PlayerActivity::class.java.getDeclaredField("player\$delegate")
                .apply { isAccessible = true }.get(player) as MutableState<*>
            val item = (state.value as ExoPlayer).currentMediaItem!!
            // The item's URI is the index's path turned into a full address on the imagery server.
            assertEquals(Uri.parse("https://imagery.example/171/movie.mp4"), item.localConfiguration!!.uri)
        }
    }

    @Test fun aPinchZoomsADragPansWithTheFingerAndADoubleTapResets() {
        openFromHome()
        // The picture is taken to be the first child of the Save button's parent node, so this
        // test depends on the player's layout order.
        val id = screen.onNodeWithText("Save").fetchSemanticsNode().parent!!.children.first().id
        val picture = screen.onNode(SemanticsMatcher("the picture") { it.id == id })
        picture.performTouchInput {
            // The fingers start 100 px apart and end 400 px apart, a fourfold spread about the
            // centre.
            pinch(center - Offset(50f, 0f), center - Offset(200f, 0f), center + Offset(50f, 0f), center + Offset(200f, 0f))
        }
        // Once the picture is zoomed, Save is expected to be hidden.
        screen.onNodeWithText("Save").assertDoesNotExist()
        val before = picture.fetchSemanticsNode().positionInRoot.x
        picture.performTouchInput { swipeRight(centerX, centerX + 200f) }
        val moved = picture.fetchSemanticsNode().positionInRoot.x - before
        // A 200 px drag must move the picture by between half and all of the drag, in the finger's
        // direction.
        assertTrue("moved $moved px for a 200 px drag", moved in 100f..200f)
        // A double tap resets the zoom, which brings Save back.
        picture.performTouchInput { doubleClick() }
        screen.onNodeWithText("Save").assertExists()
    }

    @Test fun savePutsTheStillInPicturesUnderTheProductsName() {
        var resolver = shadowOf(app.contentResolver)
        // The shadow is switched to the player's own content resolver, because Exports.save
        // inserts through the activity's resolver.
        openFromHome().onActivity { resolver = shadowOf(it.contentResolver) }
        val written = ByteArrayOutputStream()
        // Whatever is written to row 1 of the images collection lands in written.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written)
        pick("Save", "Still")
        // Idling the main looper lets the coroutine's toast post; the wait ends as soon as any
        // toast exists.
        screen.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Saved to Pictures", ShadowToast.getTextOfLatestToast())
        val values = resolver.insertStatements.single().contentValues
        // 171.png is the base plus the extension taken from the still's address, and image/png
        // comes from the server's Content-Type.
        assertEquals("171.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        val bytes = written.toByteArray()
        // The bytes written decode as an image 64 pixels wide.
        assertEquals(64, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
    }

    @Test fun shareHandsTheMovieAndCaptionToTheShareSheet() {
        openFromHome()
        pick("Share", "Movie")
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity below still
        // gets it.
        screen.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Intent.createChooser wraps the send intent in the EXTRA_INTENT of an ACTION_CHOOSER
        // intent.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("video/mp4", send.type)
        val movie = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The authority is the package name plus .files, and the name is the base plus the movie's
        // extension.
        assertEquals("content://space.dortatix.heliogram.files/exports/171.mp4", movie.toString())
        assertTrue(File(app.cacheDir, "exports/171.mp4").length() > 0)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("AIA 171: the last 48 hours of the Sun"))
    }

    @Test fun shareSaysSoWhenTheFileCanNotBeFetched() {
        openFromHome()
        // The share runs, and its toast is awaited, inside offline, where the fetch fails.
        offline {
            pick("Share", "Still")
            screen.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        }
        assertEquals("Couldn't fetch it", ShadowToast.getTextOfLatestToast())
        // No chooser is started after the failed fetch.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test fun buyThisFrameOpensTheProductsStoreLink() {
        openFromHome()
        screen.onNodeWithText("Buy this frame").performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The link carries the frame's stamp and wl=171, as StoreLink.forProduct builds it.
        assertEquals("https://shop.example/?utm_source=heliogram&d=2026-12-16&t=06:00&wl=171", opened.dataString)
    }

    @Test fun liveWallpaperSetsTheProductAndOpensThePicker() {
        // Two other products are chosen first, so the test can see them replaced.
        Prefs.setWallpaperProducts(app, listOf("304", "193"))
        openFromHome()
        screen.onNodeWithText("Live wallpaper", substring = true).performClick()
        // The button replaces the wallpaper's product list with just the product that is open.
        assertEquals(listOf("171"), Prefs.wallpaperProducts(app))
        val picker = shadowOf(app).nextStartedActivity
        // The picker intent names SunWallpaperService as the live wallpaper to show.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.action)
        assertEquals(
            ComponentName(app, SunWallpaperService::class.java),
            picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java),
        )
    }
}
