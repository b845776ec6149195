package space.dortatix.heliogram

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.SurfaceHolder
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.effect.Presentation
import androidx.media3.effect.RgbAdjustment
import androidx.media3.exoplayer.ExoPlayer
import kotlin.concurrent.thread

// A live wallpaper that loops the clips of the chosen products, with the
// wallpaper's own contrast and fill settings. The fill is rendered by Media3's
// Presentation effect; after a playback error the player is rebuilt with the
// surface's own scaling instead.
class SunWallpaperService : WallpaperService() {

    /**
     * Each engine, such as a preview and the set wallpaper, keeps its own player and state.
     */
    override fun onCreateEngine(): Engine = SunEngine()

    inner class SunEngine : Engine() {
        private val main = Handler(Looper.getMainLooper())
        private var player: ExoPlayer? = null
        // The settings the running player was built from, so a preference change is
        // noticed on the next onVisibilityChanged and the player rebuilt to match.
        private var playing: String? = null
        private var width = 0
        private var height = 0
        // Set after a playback error, so later starts use the surface's own
        // scaling instead of video effects.
        private var plain = false

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
            super.onSurfaceChanged(holder, format, w, h)
            width = w
            height = h
            // Size is known now, so a player stopped for the lack of one can start.
            release()
            if (isVisible) start(holder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            if (!visible) {
                // Paused, not released, so showing again with unchanged settings resumes without
                // reloading.
                player?.pause()
                return
            }
            val current = player
            val settings = settings(this@SunWallpaperService)
            // A changed product set, fill, contrast or frame rate takes effect on
            // the next show: compare against what is playing and rebuild on a diff.
            if (current == null || playing != settings) {
                release()
                start(surfaceHolder)
            } else {
                current.play()
            }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            release()
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            release()
            super.onDestroy()
        }

        // What the running player is built from — the set, fill, contrast and
        // movieFps. Stored as playing once started; a visibility change compares
        // it against this value and rebuilds on a diff.
        private fun settings(c: Context): String {
            val products = Prefs.wallpaperProducts(c)
            val fill = Prefs.wallpaperFill(c)
            val contrast = Prefs.wallpaperContrast(c)
            val movieFps = Prefs.movieFps(c)
            // Example: "[171] false 1.0 0.0". movieFps is part of it, so a frame rate change also
            // rebuilds.
            return "$products $fill $contrast $movieFps"
        }

        private fun start(holder: SurfaceHolder) {
            // Not yet sized: nothing to fill to, so hold rather than guess.
            if (width == 0 || height == 0) return
            val products = Prefs.wallpaperProducts(this@SunWallpaperService)
            val fill = Prefs.wallpaperFill(this@SunWallpaperService)
            val contrast = Prefs.wallpaperContrast(this@SunWallpaperService)
            val settings = settings(this@SunWallpaperService)
            // Set before the index loads, so a release or a newer start in the meantime makes the
            // pending result stale.
            playing = settings
            val context = this@SunWallpaperService
            // The product index resolves on a thread and the player builds back on
            // main for Media3's Looper. One clip repeats on its own, several play
            // back to back as a playlist.
            thread(name = "wallpaper-index") {
                // Keeps Imagery's order, not the chosen order; products without videos are skipped
                // and only the first video of each plays.
                val files = Imagery.products(context)
                    .filter { it.id in products && it.videos.isNotEmpty() }
                    .map { it.videos.first() }
                main.post {
                    // Drops a stale result, and player != null stops a second pending start with
                    // the same settings from building a duplicate.
                    if (files.isEmpty() || playing != settings || player != null) return@post
                    val exo = ExoPlayer.Builder(context)
                        .setMediaSourceFactory(VideoCache.mediaSourceFactory(context))
                        .build()
                    if (plain) {
                        // Plain mode applies neither contrast nor the fill choice: the surface
                        // always crops to fill.
                        exo.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                    } else {
                        // Contrast dims the frame; Presentation places it on the
                        // surface.
                        val effects = listOfNotNull(
                            if (contrast < 1f) RgbAdjustment.Builder()
                                .setRedScale(contrast)
                                .setGreenScale(contrast)
                                .setBlueScale(contrast)
                                .build()
                            else null,
                            // Letterbox is scale to fit; fill is a centre crop.
                            Presentation.createForWidthAndHeight(width, height,
                                if (fill) Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP
                                else Presentation.LAYOUT_SCALE_TO_FIT)
                        )
                        exo.setVideoEffects(effects)
                    }
                    exo.setVideoSurfaceHolder(holder)
                    // Ambience, not content: muted.
                    exo.volume = 0f
                    exo.repeatMode = if (files.size > 1) Player.REPEAT_MODE_ALL
                                     else Player.REPEAT_MODE_ONE
                    exo.addListener(object : Player.Listener {
                        // Once the decoded format is known, play at the chosen
                        // frame rate.
                        override fun onPlaybackStateChanged(state: Int) {
                            if (state == Player.STATE_READY) {
                                // An unknown frame rate passes 0, so Prefs.speed gives full speed.
                                // STATE_READY recurs after buffering, so the speed is set again
                                // each time.
                                exo.setPlaybackSpeed(Prefs.speed(context,
                                    exo.videoFormat?.frameRate ?: 0f))
                            }
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            Log.w("Heliogram", "wallpaper: ${error.errorCodeName} ${error.message}")
                            // Only one retry per engine: once plain, errors are just logged.
                            if (plain) return
                            // Retry once without effects, rebuilding the player as a
                            // whole. Posted off the callback's stack so the player is
                            // not released from its own callback.
                            main.post {
                                // Set before start so the rebuild skips effects; it stays set for
                                // this engine's life.
                                plain = true
                                exo.release()
                                // Cleared only if still current, so a player built since is not
                                // dropped.
                                if (player === exo) player = null
                                if (isVisible) start(surfaceHolder)
                            }
                        }
                    })
                    val prepared = files.map { MediaItem.fromUri(Imagery.url(it)) }
                    exo.setMediaItems(prepared)
                    exo.prepare()
                    // Visibility is read now, since the index may finish after the wallpaper was
                    // hidden.
                    exo.playWhenReady = isVisible
                    player = exo
                }
            }
        }

        private fun release() {
            player?.release()
            player = null
            playing = null
        }
    }
}
