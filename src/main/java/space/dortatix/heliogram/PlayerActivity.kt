package space.dortatix.heliogram

import android.os.Bundle
import android.util.Log
import android.view.TextureView
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

/**
 * Full-screen loop player, rendered through a TextureView that can be pinch
 * zoomed and panned.
 *
 * If a Cast session is connected, the video goes to it and local playback pauses.
 */
class PlayerActivity : AppCompatActivity() {

    private var player: ExoPlayer? by mutableStateOf(null)
    private var aspect by mutableFloatStateOf(1f)
    // The live Cast session, if there is one.
    private var casting: CastSession? by mutableStateOf(null)

    /**
     * A missing extra becomes empty, which hides the label overlay.
     */
    private val label get() = intent.getStringExtra(LABEL).orEmpty()

    // Null when Cast can't be set up on this device.
    private val cast: CastContext? by lazy {
        // getSharedInstance throws when Cast isn't available. Being lazy, this is tried once per
        // activity.
        try {
            CastContext.getSharedInstance(this)
        } catch (e: Exception) {
            Log.w("Heliogram", "cast: ${e.message}")
            null
        }
    }

    private val castListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionStarted(session: CastSession, sessionId: String) = sendToTv(session)
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = sendToTv(session)
        override fun onSessionEnded(session: CastSession, error: Int) {
            casting = null
            // Does nothing if the player was released in onStop.
            player?.play()      // back to the phone screen
        }
        override fun onSessionStartFailed(session: CastSession, error: Int) = Unit
        override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
        override fun onSessionEnding(session: CastSession) = Unit
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
    }

    /**
     * With no VIDEO extra this returns before setting casting, so the phone keeps playing and the
     * Replay button stays hidden.
     */
    private fun sendToTv(s: CastSession) {
        val uri = intent.getStringExtra(VIDEO) ?: return
        CastSetup.play(s, uri, label)
        casting = s
        player?.pause()
    }

    // Sends the whole set to the receiver, labelled where labels were given.
    private fun cycleOnTv(s: CastSession) {
        val uris = intent.getStringArrayListExtra(ALL_VIDEOS) ?: return
        // Without labels each URI is its own label. zip stops at the shorter list, so clips past
        // the last label are not sent.
        val labels = intent.getStringArrayListExtra(ALL_LABELS) ?: uris
        CastSetup.playAll(s, uris.zip(labels))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Content draws behind the system bars, which is why the overlays below pad by safeDrawing
        // insets.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A local copy, so the composition reads one fixed value instead of the intent on each
        // recomposition.
        val label = label
        val castUp = cast != null
        val store = intent.getStringExtra(STORE)
        val product = intent.getStringExtra(PRODUCT)
        // What the export buttons hand on.
        val shareVideo = intent.getStringExtra(VIDEO)
        val shareStill = intent.getStringExtra(STILL)
        // A caption, plus the store link when there is one.
        val shareText = listOfNotNull("$label: the last 48 hours of the Sun, from Heliogram.", store)
            .joinToString("\n")
        setContent {
            // Zoom and pan of the picture.
            var zoom by remember { mutableFloatStateOf(1f) }
            var pan by remember { mutableStateOf(Offset.Zero) }
            // Pinch to zoom and pan; double tap resets.
            Box(
                Modifier.fillMaxSize().background(Color.Black)
                    .pointerInput(Unit) {
                        // Zoom is clamped to 1..MAX_ZOOM, so 6 × 1.5 = 9 stays at 8. Pan is reset
                        // whenever the clamp lands on 1, so a pinch back out always re-centres.
                        detectTransformGestures { _, gesturePan, gestureZoom, _ ->
                            val newZoom = (zoom * gestureZoom).coerceIn(1f, MAX_ZOOM)
                            // Pan only makes sense over-zoomed; otherwise it drifts the edge in.
                            pan = if (newZoom == 1f) Offset.Zero
                                  else pan + gesturePan
                            // Assigned after pan, so the pan branch above tests the new zoom, not
                            // the old one.
                            zoom = newZoom
                        }
                    }
                    .pointerInput(Unit) {
                        detectTapGestures(onDoubleTap = { zoom = 1f; pan = Offset.Zero })
                    },
                contentAlignment = Alignment.Center,
            ) {
                AndroidView(
                    factory = { TextureView(it) },
                    update = { player?.setVideoTextureView(it) },
                    modifier = Modifier.aspectRatio(aspect).graphicsLayer {
                        // Scale and translation are applied at draw time, so the view keeps its
                        // laid-out aspect box and the zoomed picture may spill past it.
                        scaleX = zoom; scaleY = zoom
                        translationX = pan.x; translationY = pan.y
                    },
                )
                // The label, hidden while zoomed.
                if (label.isNotEmpty() && zoom == 1f) {
                    Text(
                        label,
                        color = Color(0xFFE7EAF3),
                        modifier = Modifier.align(Alignment.TopStart)
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .padding(16.dp),
                    )
                }

                // Controls over the picture, hidden while it's zoomed.
                if (zoom == 1f) {
                    Row(
                        modifier = Modifier.align(Alignment.TopEnd)
                            .windowInsetsPadding(WindowInsets.safeDrawing).padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Name the exports are filed under.
                        val base = product ?: "sun"
                        ExportButton(R.drawable.ic_save, "Save", shareVideo, shareStill) {
                            Exports.save(this@PlayerActivity, it, base)
                        }
                        ExportButton(R.drawable.ic_share, "Share", shareVideo, shareStill) {
                            Exports.share(this@PlayerActivity, it, base, shareText)
                        }
                        if (castUp) AndroidView(factory = { ctx ->
                            // Picks the Cast device.
                            MediaRouteButton(ctx).also { CastButtonFactory.setUpMediaRouteButton(ctx, it) }
                        })
                    }

                    // The bottom column appears only when there is a store link or a product to
                    // act on.
                    if (store != null || product != null) {
                        Column(
                            Modifier.align(Alignment.BottomCenter)
                                .windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Offered while casting with Plus, when there's more than one clip.
                            val session = casting
                            // Read from the intent on each recomposition. The Replay button needs
                            // at least two clips.
                            val sequence = intent.getStringArrayListExtra(ALL_VIDEOS)
                            if (session != null && Plus.active(this@PlayerActivity)
                                && (sequence?.size ?: 0) > 1
                            ) {
                                OutlinedButton(
                                    onClick = { cycleOnTv(session) },
                                    border = BorderStroke(1.dp, Gold),
                                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Gold),
                                ) { Text(text = "🔁  Replay this set  ·  Plus", color = Gold) }
                            }

                            if (product != null) {
                                OutlinedButton(
                                    onClick = { Wallpapers.set(this@PlayerActivity, product) },
                                    border = BorderStroke(1.dp, Gold),
                                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Gold),
                                ) { Text(text = "🏞  Live wallpaper  ·  Plus", color = Gold) }
                            }

                            if (store != null) {
                                Button(
                                    onClick = { Store.open(this@PlayerActivity, store) },
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Gold, contentColor = Color.Black,
                                    ),
                                ) { Text("Buy this frame") }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val uri = intent.getStringExtra(VIDEO)
        // VIDEO is required: without it there is nothing to play.
        if (uri == null) { finish(); return }

        // Media sources come from VideoCache.
        val exo = ExoPlayer.Builder(this)
            .setMediaSourceFactory(VideoCache.mediaSourceFactory(this))
            .build()
            .apply {
                addListener(object : Player.Listener {
                    override fun onVideoSizeChanged(videoSize: VideoSize) {
                        if (videoSize.width > 0 && videoSize.height > 0)
                            // Scales by pixelWidthHeightRatio so non-square pixels show at display
                            // shape: 1440×1080 with a ratio of 4/3 gives 1.78, the same as
                            // 1920×1080 with a ratio of 1. The guard skips sizes with a zero side,
                            // which would divide by zero or give a zero aspect.
                            aspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                    }
                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_READY)
                            // This runs on every STATE_READY, including after rebuffering, so the
                            // speed is applied again each time. 0 is passed when there is no video
                            // format or frame rate yet.
                            setPlaybackSpeed(Prefs.speed(
                                this@PlayerActivity, videoFormat?.frameRate ?: 0f,
                            ))
                    }
                })
                setMediaItem(MediaItem.fromUri(uri))
                // Loops the single clip forever.
                repeatMode = Player.REPEAT_MODE_ONE
                prepare()
                play()
            }
        // player is Compose state, so setting it re-runs the AndroidView update and binds the new
        // player to the existing TextureView.
        player = exo

        // Hand over to a connected Cast session, if there is one.
        cast?.sessionManager?.run {
            addSessionManagerListener(castListener, CastSession::class.java)
            // Picks up a session already connected before this screen started. The listener only
            // reports changes after it is added.
            currentCastSession?.takeIf { it.isConnected }?.let(::sendToTv)
        }
    }

    /**
     * The listener is removed before release, so no Cast callback reaches a released player. The
     * player is nulled so later ?. calls do nothing until onStart builds a new one. casting is
     * dropped too, as no end is heard while stopped; onStart takes a still connected session again.
     */
    override fun onStop() {
        cast?.sessionManager?.removeSessionManagerListener(castListener, CastSession::class.java)
        casting = null
        player?.release()
        player = null
        super.onStop()
    }

    companion object {
        const val VIDEO = "video"
        const val LABEL = "label"
        const val STORE = "store"
        const val PRODUCT = "product"
        // The whole set of clips, for replaying it on the TV.
        const val ALL_VIDEOS = "allVideos"
        // Labels parallel to ALL_VIDEOS. Optional: without it the clip
        // addresses stand in for them.
        const val ALL_LABELS = "allLabels"
        // Still image handed to the export buttons along with the video.
        const val STILL = "still"

        /**
         * Upper bound for pinch zoom; the lower bound is 1.
         */
        private const val MAX_ZOOM = 8f
    }
}
