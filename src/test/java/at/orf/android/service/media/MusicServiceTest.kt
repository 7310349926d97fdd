/*
 * Drives the music service end to end under Robolectric through MediaSessionConnection. Each test
 * starts the service, sends custom session commands or transport controls, and polls the
 * connection's observable values (connected, playback state, player mode, current song). It also
 * checks which media requests reach the test server. connect fixes the order of setup: it
 * registers the live response and loads the config before the service starts, and it returns only
 * once the connection reports connected.
 */
package at.orf.android.service.media

import android.support.v4.media.session.PlaybackStateCompat
import at.orf.android.TestHost
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.common.PLAY_LIVE_STREAM
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import androidx.core.os.bundleOf
import at.orf.android.podcasts.models.Episode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/**
 * Custom command names sent through sendCommand; each command carries its arguments in a Bundle.
 */
private const val LOAD_BROADCAST = "at.orf.android.oe3.media.session.LOAD_BROADCAST"
private const val SEEK_TO = "at.orf.android.oe3.media.session.SEEK_TO"
private const val PLAY_PODCAST_EPISODE = "at.orf.android.oe3.media.session.PLAY_PODCAST_EPISODE"

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    @get:Rule
    val host = TestHost()

    /**
     * Captured once per test so the live schedule built in connect is centred on real time. The
     * broadcast runs from one hour ago to one hour ahead, and the song from one minute ago to two
     * minutes ahead, so the song is current while the test runs.
     */
    private val now = DateTime.now()

    private fun connect(): MediaSessionConnection {
        host.bodies["/radio/live"] = """[{"title":"Morning","programKey":"MO","broadcastDay":20261217,
            "startISO":"${now.minusHours(1)}","endISO":"${now.plusHours(1)}",
            "items":[{"id":7,"title":"Song","interpreter":"Band","startISO":"${now.minusMinutes(1)}","endISO":"${now.plusMinutes(2)}"}]}]"""
        // The config is loaded before the service starts so it is already in place when playback
        // begins.
        runBlocking { GlobalContext.get().get<ConfigRepository>().loadConfig() }
        host.startMusicService()
        val connection = GlobalContext.get().get<MediaSessionConnection>()
        host.waitFor { connection.isConnected.value == true }
        return connection
    }

    @Test
    fun playLiveStreamPlaysLiveUrlAndSendsCurrentSong() {
        val connection = connect()
        connection.sendCommand(PLAY_LIVE_STREAM, null)
        // The current song comes from the live response's item whose range contains now, so it
        // must be "Song".
        host.waitFor { connection.currentSong.value?.title == "Song" }
        val request = host.nextRequest()
        // The assertion message is the path itself, so a failure shows what was actually
        // requested.
        assertTrue(request.path, request.path!!.startsWith("/media/live?userid="))
        assertTrue(request.getHeader("User-Agent")!!.startsWith("bl_oberoesterreich"))
        assertEquals("Band", connection.currentSong.value?.interpreter)
        host.waitFor { connection.playbackState.value?.state == PlaybackStateCompat.STATE_BUFFERING }
    }

    @Test
    fun loadBroadcastPlaysTheItemsStreamAtItsOffsetElseFromTheFirstMarkIn() {
        val start = DateTime(2026, 12, 17, 6, 0)
        // Worked offsets: the item starts 70 minutes in, inside s2 (60 to 120 minutes), so its
        // offset is 10 minutes, which is 600000 ms. The first "in" mark is at 5 minutes, inside
        // s1, giving 300000 ms.
        host.bodies["/radio/broadcast/MO/20261217"] = """{"title":"Morning","programKey":"MO","broadcastDay":20261217,
            "streams":[{"loopStreamId":"s1","startISO":"$start","endISO":"${start.plusHours(1)}"},
                       {"loopStreamId":"s2","startISO":"${start.plusHours(1)}","endISO":"${start.plusHours(2)}"}],
            "marks":[{"type":"out","timestampISO":"${start.plusMinutes(1)}"},{"type":"in","timestampISO":"${start.plusMinutes(5)}"}],
            "items":[{"id":3,"title":"Song","startISO":"${start.plusMinutes(70)}","endISO":"${start.plusMinutes(73)}"}]}"""
        val connection = connect()
        val broadcast = bundleOf("KEY_PROGRAM_KEY" to "MO", "KEY_BROADCAST_DAY" to 20261217)
        // Bundle(broadcast) copies the arguments, so the item id added here does not leak into the
        // second command, which reuses broadcast.
        connection.sendCommand(LOAD_BROADCAST, Bundle(broadcast).apply { putInt("KEY_ITEM_ID", 3) })
        host.waitFor { connection.playerMode.value == PlayerMode.ON_DEMAND }
        assertTrue(host.nextRequest().path!!.startsWith("/media/loop?id=s2&offset=600000&userid="))
        // Without KEY_ITEM_ID, playback falls back to the first "in" mark rather than the earlier
        // "out" mark.
        connection.sendCommand(LOAD_BROADCAST, broadcast)
        assertTrue(host.nextRequest().path!!.startsWith("/media/loop?id=s1&offset=300000&userid="))
    }

    @Test
    fun seekToInLiveModeLoadsTheBroadcastOnDemand() {
        val connection = connect()
        connection.sendCommand(PLAY_LIVE_STREAM, null)
        host.waitFor { connection.currentSong.value != null }
        // Thirty minutes back lies inside the live broadcast, which began an hour ago. The service
        // therefore fetches that broadcast's details by program key and day and switches to
        // on-demand.
        connection.sendCommand(SEEK_TO, bundleOf("KEY_SEEK_TO" to now.minusMinutes(30)))
        host.waitFor { connection.playerMode.value == PlayerMode.ON_DEMAND }
        host.nextRequest("/radio/broadcast/MO/20261217")
    }

    @Test
    fun podcastEpisodePlaysAndFocusLossOrNoisyOutputPause() {
        val connection = connect()
        val episode = Episode("Episode 1", "Podcast", host.server.url("/media/episode.mp3").toString(), null, 600000)
        // The 5000 ms offset is expected back as the playback position once buffering starts.
        connection.sendCommand(PLAY_PODCAST_EPISODE, bundleOf("KEY_EPISODE" to episode, "KEY_EPISODE_OFFSET" to 5000L))
        host.waitFor { connection.playbackState.value?.state == PlaybackStateCompat.STATE_BUFFERING }
        assertEquals("/media/episode.mp3", host.nextRequest().path)
        assertEquals(5000, connection.playbackState.value!!.position)
        assertEquals("Episode 1", connection.currentSong.value?.title)
        assertEquals(PlayerMode.PODCAST, connection.playerMode.value)
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // The notification is posted asynchronously, so its title is polled for rather than read
        // at once.
        host.waitFor { notifications.getNotification(45881)?.extras?.getString(Notification.EXTRA_TITLE) == "Episode 1" }

        val app = RuntimeEnvironment.getApplication()
        val audioManager = shadowOf(app.getSystemService(AudioManager::class.java))
        // Simulates a permanent focus loss by calling the listener that the service registered
        // with its last focus request.
        audioManager.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        host.waitFor { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PAUSED }

        // Playback is resumed first, so the pause seen after the noisy broadcast is caused by that
        // broadcast and not left over from the focus loss.
        connection.transportControls.play()
        host.waitFor { connection.playbackState.value?.state == PlaybackStateCompat.STATE_BUFFERING }
        // The system sends this broadcast when audio is about to move to the speaker, for example
        // when headphones are unplugged.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        host.waitFor { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PAUSED }
    }

    @Test
    fun destroyReleasesThePlayersThread() {
        // Finds the player's playback thread by its name. Subtracting the threads alive before the
        // start isolates the one this service creates, even if other threads with that name are
        // still alive.
        val playbackThreads = { Thread.getAllStackTraces().keys.filter { it.name == "ExoPlayer:Playback" && it.isAlive } }
        val before = playbackThreads()
        host.startMusicService()
        val started = playbackThreads() - before.toSet()
        assertEquals(1, started.size)
        // onDestroy is called directly, and the thread ends asynchronously, so its death is polled
        // for.
        host.service.onDestroy()
        host.waitFor { started.none { it.isAlive } }
    }
}
