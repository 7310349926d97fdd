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
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Does what the system and the servers do for the app under Robolectric: a local server stands in
 * for the three APIs (answering 404 to any path not given a body), and MusicService is created and
 * its binder handed to whoever binds it.
 */
class TestHost {
    val bodies = mutableMapOf<String, String>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                bodies[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        start()
        loadKoinModules(module(override = true) {
            single(named("radioEndpoint")) { url("/radio/").toString() }
            single(named("rabEndpoint")) { url("/rab/").toString() }
            single(named("pushEndpoint")) { url("/push/").toString() }
        })
    }

    fun startMusicService(): MusicService {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
        val controller = Robolectric.buildService(MusicService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicService::class.java), controller.get().onBind(intent))
        return controller.get()
    }

    fun startApp(intent: Intent? = null): ActivityController<MainActivity> {
        startMusicService()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
