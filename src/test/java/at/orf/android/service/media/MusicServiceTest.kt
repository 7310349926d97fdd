package at.orf.android.service.media

import android.support.v4.media.session.PlaybackStateCompat
import at.orf.android.TestHost
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.common.PLAY_LIVE_STREAM
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    @get:Rule
    val host = TestHost()

    private val now = DateTime.now()

    private fun connect(): MediaSessionConnection {
        host.bodies["/rab/config"] = """{"shoutcastAudioStreamServer":"${host.server.url("/media/live")}",
            "onDemandAudioStreamServer":"${host.server.url("/media/loop")}"}"""
        host.bodies["/radio/live"] = """[{"title":"Morning","programKey":"MO","broadcastDay":20261217,
            "startISO":"${now.minusHours(1)}","endISO":"${now.plusHours(1)}",
            "items":[{"id":7,"title":"Song","interpreter":"Band","startISO":"${now.minusMinutes(1)}","endISO":"${now.plusMinutes(2)}"}]}]"""
        runBlocking { GlobalContext.get().get<ConfigRepository>().loadConfig() }
        host.startMusicService()
        val connection = GlobalContext.get().get<MediaSessionConnection>()
        host.waitFor { connection.isConnected.value == true }
        return connection
    }

    private fun nextMediaRequest() = generateSequence { host.server.takeRequest(5, TimeUnit.SECONDS) }
        .first { it.path!!.startsWith("/media/") }

    @Test
    fun playLiveStreamPlaysLiveUrlAndSendsCurrentSong() {
        val connection = connect()
        connection.sendCommand(PLAY_LIVE_STREAM, null)
        host.waitFor { connection.currentSong.value?.title == "Song" }
        val request = nextMediaRequest()
        assertTrue(request.path, request.path!!.startsWith("/media/live?userid="))
        assertTrue(request.getHeader("User-Agent")!!.startsWith("bl_oberoesterreich"))
        assertEquals("Band", connection.currentSong.value?.interpreter)
        host.waitFor { connection.playbackState.value?.state == PlaybackStateCompat.STATE_BUFFERING }
    }
}
