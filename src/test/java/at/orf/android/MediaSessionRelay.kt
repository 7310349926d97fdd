/*
 * Three Robolectric shadows join MediaSession, MediaController and TransportControls through
 * shared lists. A session registers when its callback is set, a controller registers when it is
 * built, and sessionOf maps a controller's token to a session. Controller commands and transport
 * calls are posted to the session's handler, so they run only when that looper is idled. Metadata
 * and events set on a session reach its controllers at once. resetRelay empties both lists when
 * Robolectric resets shadows between tests.
 */
package at.orf.android

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.ShadowTransportControls

/**
 * Stands in for the system's media session service, which Robolectric lacks: controllers' commands
 * and transport controls reach their session's callback, and the session's metadata and events
 * reach its controllers, as they do on a device.
 */
@Implements(MediaSession::class)
class RelayMediaSession : ShadowMediaSession() {
    @field:RealObject
    private lateinit var session: MediaSession
    private var callback: MediaSession.Callback? = null
    private var handler: Handler? = null
    var lastMetadata: MediaMetadata? = null

    @Implementation
    protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        this.callback = callback
        // Without a given handler, the current thread's looper is used, or else the main looper,
        // so dispatch always has one once a callback is set.
        this.handler = handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper())
        // A second setCallback adds the same session again. Lookups take the last match, so this
        // does not change which session is found.
        sessions.add(this)
    }

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        lastMetadata = metadata
        controllers().forEach { it.executeOnMetadataChanged(metadata) }
    }

    @Implementation
    protected fun sendSessionEvent(event: String, extras: Bundle?) {
        controllers().forEach { controller -> controller.callbacks.forEach { it.onSessionEvent(event, extras) } }
    }

    /**
     * A controller belongs to this session when its token resolves here, fallback included.
     */
    private fun controllers() = RelayMediaController.controllers.filter { sessionOf(it.token) == this }

    fun dispatch(action: MediaSession.Callback.() -> Unit) {
        // Does nothing until a callback is set.
        handler?.post { callback?.action() }
    }

    companion object {
        private val sessions = mutableListOf<RelayMediaSession>()

        /**
         * With no token match, or a null token, the most recently registered session is used. With
         * no sessions at all the result is null.
         */
        fun sessionOf(token: MediaSession.Token?) =
            sessions.lastOrNull { it.session.sessionToken == token } ?: sessions.lastOrNull()

        @Resetter
        @JvmStatic
        fun resetRelay() {
            sessions.clear()
            RelayMediaController.controllers.clear()
            ShadowMediaSession.reset()
        }
    }
}

@Implements(MediaController::class)
class RelayMediaController : ShadowMediaController() {
    var token: MediaSession.Token? = null

    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        super.__constructor__(context, token)
        this.token = token
        controllers.add(this)
    }

    @Implementation
    override fun getMetadata() = RelayMediaSession.sessionOf(token)?.lastMetadata

    @Implementation
    protected fun sendCommand(command: String, args: Bundle?, cb: ResultReceiver?) {
        // cb goes through to onCommand, so the session decides whether to answer it.
        RelayMediaSession.sessionOf(token)?.dispatch { onCommand(command, args, cb) }
    }

    companion object {
        val controllers = mutableListOf<RelayMediaController>()
    }
}

@Implements(MediaController.TransportControls::class)
class RelayTransportControls : ShadowTransportControls() {
    private fun dispatch(action: MediaSession.Callback.() -> Unit) {
        // The field this$0 of a TransportControls holds the MediaController that created it.
        // Reading it by reflection gives the token that selects the session.
        val outer = realTransportControls.javaClass.getDeclaredField("this$0")
            .apply { isAccessible = true }.get(realTransportControls) as MediaController
        RelayMediaSession.sessionOf(Shadow.extract<RelayMediaController>(outer).token)?.dispatch(action)
    }

    @Implementation
    override fun play() = dispatch { onPlay() }

    @Implementation
    override fun pause() = dispatch { onPause() }

    @Implementation
    override fun stop() = dispatch { onStop() }

    @Implementation
    override fun seekTo(pos: Long) = dispatch { onSeekTo(pos) }

    @Implementation
    override fun playFromUri(uri: Uri, extras: Bundle?) = dispatch { onPlayFromUri(uri, extras) }
}
