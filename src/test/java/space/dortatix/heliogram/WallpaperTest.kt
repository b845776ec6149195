/*
 * Drives SunWallpaperService's engine under Robolectric. Each test first sets the chosen products
 * through Prefs, then builds and shows an engine, and polls the engine's private fields until its
 * background setup yields a player or a flag. The looper and clock are moved on between polls. The
 * tests check that the system finds the wallpaper and its settings activity, the order of the
 * playlist and its rebuild after a preference change, and the switch to cropping scaling once
 * playback fails.
 */
package space.dortatix.heliogram

import android.app.WallpaperInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.os.Looper
import android.service.wallpaper.WallpaperService
import java.time.Duration
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SunWallpaperService's engine, given a surface size and shown, against the stub's index. */
@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each call builds a new service and engine, so no test reuses another's player. The surface
     * is sized before the engine is made visible.
     */
    private fun shownEngine() = Robolectric.setupService(SunWallpaperService::class.java).onCreateEngine().apply {
        onSurfaceChanged(surfaceHolder, PixelFormat.RGBA_8888, 1080, 1920)
        onVisibilityChanged(true)
    }

    /**
     * Reads a private field by its declared name. The cast is unchecked, so a wrong T fails only
     * where the value is used. A missing field throws NoSuchFieldException.
     */
    private fun <T> field(engine: WallpaperService.Engine, name: String) =
        engine.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(engine) as T

    /** Waits, running the main looper and moving the clock on, until [value] gives something. */
    private fun <T> await(value: () -> T?): T {
        // Each of the 300 rounds runs 100 ms of looper time and then sleeps 100 ms of real time,
        // so background threads can progress. A wait gives up after about 30 s.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // For a Boolean field, callers map false to null with takeIf, so only true ends the
            // wait.
            value()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("waited in vain")
    }

    @Test fun theSystemFindsTheWallpaperAndItsSettings() {
        // single() fails unless exactly one service answers the wallpaper intent.
        val found = context.packageManager.queryIntentServices(
            Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).single()
        // WallpaperInfo reads the service's wallpaper meta-data, which is where the settings
        // activity checked below comes from.
        val info = WallpaperInfo(context, found)
        assertEquals(ComponentName(context, SunWallpaperService::class.java), info.component)
        assertEquals(SettingsActivity::class.java.name, info.settingsActivity)
    }

    @Test fun loopsTheChosenMoviesAndRebuildsOnAChange() {
        Prefs.setWallpaperProducts(context, listOf("193", "171"))
        val engine = shownEngine()
        val first = await { field<ExoPlayer?>(engine, "player") }
        val movies = (0 until first.mediaItemCount).map { first.getMediaItemAt(it).localConfiguration!!.uri.toString() }
        // In the index's order, not the chosen one.
        assertEquals(listOf("https://imagery.example/171/movie.mp4", "https://imagery.example/193/movie.mp4"), movies)
        // Hiding and showing the engine again must build a new player. assertNotSame compares
        // identity, not content.
        Prefs.setWallpaperFill(context, true)
        engine.onVisibilityChanged(false)
        engine.onVisibilityChanged(true)
        assertNotSame(first, await { field<ExoPlayer?>(engine, "player") })
    }

    @Test fun fallsBackToPlainScalingAfterAPlaybackError() {
        // A movie that no other test plays, so none is in the video cache.
        Prefs.setWallpaperProducts(context, listOf("304"))
        val engine = shownEngine()
        // Once the index is read, the movie can't be fetched: the player reports an error.
        repeat(300) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(100) }
        // Only this wait runs offline, so fetches after it are trusted again.
        offline { await { field<Boolean>(engine, "plain").takeIf { it } } }
        // Showing the engine after the error rebuilds the player with plain set.
        engine.onVisibilityChanged(true)
        val plain = await { field<ExoPlayer?>(engine, "player") }
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, plain.videoScalingMode)
    }
}
