/*
 * Checks that CastSetup.play and playAll each issue one load on the session's remote media client:
 * play loops its single movie, and playAll repeats the whole queue. The session is a mock that
 * returns a mock client, and the captor collects the two load requests.
 */
package space.dortatix.heliogram

import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.mock
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner

/** CastSetup's loads on a session's remote media client; no Cast device is here, so both are mocks. */
@RunWith(RobolectricTestRunner::class)
class CastTest {
    @Test fun playLoopsOneMovieAndPlayAllRepeatsTheSet() {
        val client = mock(RemoteMediaClient::class.java)
        val session = mock(CastSession::class.java)
        // Without this stub the mocked session returns null, and because CastSetup loads through a
        // safe call, nothing would ever reach the client.
        `when`(session.remoteMediaClient).thenReturn(client)
        val sun = "https://imagery.example/171/movie.mp4"
        val red = "https://imagery.example/304/movie.mp4"
        CastSetup.play(session, sun, "AIA 171")
        CastSetup.playAll(session, listOf(sun to "AIA 171", red to "AIA 304"))

        val loads = ArgumentCaptor.forClass(MediaLoadRequestData::class.java)
        verify(client, times(2)).load(loads.capture())
        // allValues keeps call order, so the first request is play's and the second is playAll's.
        val (one, set) = loads.allValues.map { it.queueData!! }
        assertEquals(MediaStatus.REPEAT_MODE_REPEAT_SINGLE, one.repeatMode)
        assertEquals(listOf(sun), one.items!!.map { it.media!!.contentId })
        assertEquals(MediaStatus.REPEAT_MODE_REPEAT_ALL, set.repeatMode)
        assertEquals(listOf(sun, red), set.items!!.map { it.media!!.contentId })
        // The titles follow the pairs' labels, in the same order as their addresses.
        assertEquals(listOf("AIA 171", "AIA 304"), set.items!!.map { it.media!!.metadata!!.getString(MediaMetadata.KEY_TITLE) })
    }
}
