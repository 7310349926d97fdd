package at.orf.android

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media.MediaBrowserServiceCompat
import at.orf.android.service.media.MusicService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.rules.ExternalResource
import org.koin.core.context.loadKoinModules
import java.util.concurrent.TimeUnit
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Does what the system and the servers do for the app under Robolectric: a local server stands in
 * for the three APIs (a config pointing the streams at it; 404 to any path not given a body) and
 * for the streams (under /media/, which never answer, so that the player stays buffering), and
 * MusicService is created and its binder handed to whoever binds it.
 */
class TestHost : ExternalResource() {
    val bodies = mutableMapOf<String, String>()
    val server = MockWebServer()

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                request.path!!.startsWith("/media/") -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                else -> bodies[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        bodies["/rab/config"] = """{"audioStreamServer":"${server.url("/media/live")}",
            "shoutcastAudioStreamServer":"${server.url("/media/live")}",
            "onDemandAudioStreamServer":"${server.url("/media/loop")}"}"""
        loadKoinModules(module {
            single(named("radioEndpoint")) { server.url("/radio/").toString() }
            single(named("rabEndpoint")) { server.url("/rab/").toString() }
            single(named("pushEndpoint")) { server.url("/push/").toString() }
        })
    }

    override fun after() {
        if (::service.isInitialized) service.onDestroy()
        stopKoin()
        server.shutdown()
    }

    lateinit var service: MusicService

    fun startMusicService(): MusicService {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
        val controller = Robolectric.buildService(MusicService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicService::class.java), controller.get().onBind(intent))
        service = controller.get()
        return service
    }

    fun startApp(intent: Intent? = null): ActivityController<MainActivity> {
        startMusicService()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /**
     * The next request whose path starts with the prefix, skipping others.
     */
    fun nextRequest(prefix: String = "/media/"): RecordedRequest {
        var request: RecordedRequest? = null
        waitFor {
            request = generateSequence { server.takeRequest(10, TimeUnit.MILLISECONDS) }
                .firstOrNull { it.path!!.startsWith(prefix) }
            request != null
        }
        return request!!
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper until the condition holds, while the network and timer threads work.
     */
    fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met in time")
    }
}
