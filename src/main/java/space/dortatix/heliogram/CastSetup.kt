package space.dortatix.heliogram

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueData
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * The app's Cast setup: the options provider that the manifest names (the default media
 * receiver), and the loads that hand movies to a session's TV, looping as the phone does.
 */
class CastSetup : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions = CastOptions.Builder()
        .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
        .build()

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null

    companion object {
        /** The one movie, titled with its label, repeating. */
        fun play(session: CastSession, uri: String, label: String) =
            load(session, listOf(uri to label), MediaStatus.REPEAT_MODE_REPEAT_SINGLE)

        /** The (movie, label) pairs as one queue that starts again after the last. */
        fun playAll(session: CastSession, pairs: List<Pair<String, String>>) =
            load(session, pairs, MediaStatus.REPEAT_MODE_REPEAT_ALL)

        private fun load(session: CastSession, pairs: List<Pair<String, String>>, repeat: Int) {
            val items = pairs.map { (uri, label) ->
                val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
                metadata.putString(MediaMetadata.KEY_TITLE, label)
                val info = MediaInfo.Builder(uri)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("video/mp4")
                    .setMetadata(metadata)
                    .build()
                MediaQueueItem.Builder(info).build()
            }
            val queue = MediaQueueData.Builder().setItems(items).setRepeatMode(repeat).build()
            session.remoteMediaClient?.load(
                MediaLoadRequestData.Builder().setQueueData(queue).setAutoplay(true).build()
            )
        }
    }
}
