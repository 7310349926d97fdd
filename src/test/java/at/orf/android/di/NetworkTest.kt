/*
 * Checks the network wiring from the Koin graph under Robolectric. The player repository, the
 * config API and the push API must each send their request to their own path on the test host's
 * server. ISO timestamps in responses must come back as the same instant. The config loaded at
 * start decides which live URL the config repository reports, and a missing or partial config
 * leaves the resource default in place.
 */
package at.orf.android.di

import at.orf.android.R
import at.orf.android.TestHost
import at.orf.android.api.PushApi
import at.orf.android.api.RabApi
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.player.repository.PlayerRepository
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @get:Rule
    val host = TestHost()

    /**
     * A getter rather than a stored value, so every access reads GlobalContext afresh instead of
     * one captured when the test class is built.
     */
    private val koin get() = GlobalContext.get()

    @Test
    fun eachApiReachesItsOwnBaseUrlAndIsoTimesParse() = runBlocking {
        // The start carries a +01:00 offset: 06:00+01:00 is 05:00 UTC, which the first assertion
        // expects, so a parser that dropped the offset would fail.
        host.bodies["/radio/live"] = """[{"title":"Morning","startISO":"2026-12-17T06:00:00+01:00"}]"""
        // The path is built from the program key MO and the day 20261217, the same two values
        // passed to getBroadcastDetails below.
        host.bodies["/radio/broadcast/MO/20261217"] =
            """{"title":"Morning","items":[{"id":1,"startISO":"2026-12-17T06:03:00Z"}]}"""
        val repository = koin.get<PlayerRepository>()
        // Millis are compared, not DateTime objects, because Joda's equals also compares the zone
        // and the parsed value may keep the +01:00 offset.
        assertEquals(DateTime.parse("2026-12-17T05:00:00Z").millis, repository.getLive().body()!![0].startISO!!.millis)
        assertEquals(DateTime.parse("2026-12-17T06:03:00Z").millis,
            repository.getBroadcastDetails("MO", 20261217).body()!!.items!![0].startISO!!.millis)
        // The responses to this call and the next are not checked; they are made only so their
        // request paths can be read below.
        koin.get<RabApi>().getConfig()
        koin.get<PushApi>().getLastPushMessages(koin.get(named("pushApplicationName")))
        // Takes the four recorded requests in the order they reached the server, which is the
        // order of the four sequential calls above.
        val paths = List(4) { host.server.takeRequest().path }
        // The last path ends with the value bound as pushApplicationName, showing that the name
        // becomes the final path segment.
        assertEquals(listOf("/radio/live", "/radio/broadcast/MO/20261217", "/rab/config", "/push/api/push/ooe.example"), paths)
        assertEquals("https://appfeeds.example/RadioAppBackend/api/v3/ooe/Frontpage",
            koin.get<String>(named("storyWebViewEndpoint")))
    }

    @Test
    fun configFetchedAtStartChangesTheLiveUrlElseTheDefaultStays() {
        val context = RuntimeEnvironment.getApplication()
        val repository = koin.get<ConfigRepository>()
        val default = context.getString(R.string.live_url)
        // With no body registered for /rab/config, loadConfig gets no usable config and the live
        // URL must stay the resource default.
        host.bodies.remove("/rab/config")
        runBlocking { repository.loadConfig() }
        assertEquals(default, repository.getLiveUrl(context))
        // A config that sets only shoutcastAudioStreamServer changes the shoutcast URL but leaves
        // the live URL at its default.
        host.bodies["/rab/config"] = """{"shoutcastAudioStreamServer":"https://shoutcast.test/"}"""
        runBlocking { repository.loadConfig() }
        assertEquals(default, repository.getLiveUrl(context))
        assertEquals("https://shoutcast.test/", repository.getShoutcastLiveUrl(context))

        host.bodies["/rab/config"] = """{"audioStreamServer":"https://live.test/"}"""
        // Here the config is loaded by the app start itself and not awaited by the test, so the
        // new live URL is polled for.
        host.startApp()
        host.waitFor { repository.getLiveUrl(context) == "https://live.test/" }
    }
}
