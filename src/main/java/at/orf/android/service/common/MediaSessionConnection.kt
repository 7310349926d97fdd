/*
 * Binds to the media browser service given by serviceComponent, starting as soon as it is
 * constructed. On connect it creates a MediaControllerCompat, registers a callback and sends any
 * queued commands in order. The callback turns playback state, metadata and the custom session
 * events into postValue calls on the public LiveData. Callers must not touch transportControls
 * before the connection stands.
 */
package at.orf.android.service.common

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData
import at.orf.android.models.CurrentSong
import at.orf.android.service.media.PlayerMode
import org.joda.time.DateTime

/**
 * Each event name is paired with the bundle key that carries its serializable value.
 */
const val PLAY_LIVE_STREAM = "at.orf.android.oe3.media.session.PLAY_LIVE_STREAM"
const val APP_IN_FOREGROUND = "at.orf.android.oe3.media.session.APP_IN_FOREGROUND"
const val KEY_APP_IN_FOREGROUND = "KEY_APP_IN_FOREGROUND"
const val CURRENT_SONG = "at.orf.android.oe3.media.session.CURRENT_SONG"
const val KEY_BUNDLE_CURRENT_SONG = "KEY_BUNDLE_CURRENT_SONG"
const val CURRENT_PLAYER_MODE = "at.orf.android.oe3.media.session.CURRENT_PLAYER_MODE"
const val KEY_BUNDLE_CURRENT_PLAYER_MODE = "KEY_BUNDLE_CURRENT_PLAYER_MODE"
const val CURRENT_PLAYER_TIME = "at.orf.android.oe3.media.session.CURRENT_PLAYER_TIME"
const val KEY_BUNDLE_CURRENT_PLAYER_TIME = "KEY_BUNDLE_CURRENT_PLAYER_TIME"

/**
 * Connects to MusicService's media session and hands on its state and events as LiveData.
 * Commands sent before the connection stands are sent once it does.
 */
class MediaSessionConnection(context: Context, serviceComponent: ComponentName) {
    /**
     * Starts false, becomes true on connect, and is set false again on suspension, failure or
     * session destruction.
     */
    val isConnected = MutableLiveData(false)
    val playbackState = MutableLiveData<PlaybackStateCompat>(EMPTY_PLAYBACK_STATE)
    val nowPlaying = MutableLiveData<MediaMetadataCompat>()
    val currentSong = MutableLiveData<CurrentSong>()
    /**
     * The mode is LIVE until the session sends a CURRENT_PLAYER_MODE event.
     */
    val playerMode = MutableLiveData(PlayerMode.LIVE)
    val playerTime = MutableLiveData<DateTime>()

    /**
     * mediaController is lateinit, so reading this before onConnected throws
     * UninitializedPropertyAccessException.
     */
    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController.transportControls

    private val pendingCommands = mutableListOf<Pair<String, Bundle?>>()
    private lateinit var mediaController: MediaControllerCompat
    /**
     * The callback must exist before mediaBrowser, which receives it and connects right away.
     */
    private val mediaBrowserConnectionCallback = MediaBrowserConnectionCallback(context)
    private val mediaBrowser = MediaBrowserCompat(
        context, serviceComponent, mediaBrowserConnectionCallback, null
    ).apply { connect() }

    fun sendCommand(command: String, parameters: Bundle?) {
        // The check uses the browser's own state, not the isConnected LiveData, which is set only
        // later by postValue.
        if (mediaBrowser.isConnected) {
            mediaController.sendCommand(command, parameters, null)
        } else {
            // Queued commands keep their order and are sent on the next onConnected.
            pendingCommands.add(command to parameters)
        }
    }

    private inner class MediaBrowserConnectionCallback(private val context: Context) :
        MediaBrowserCompat.ConnectionCallback() {

        override fun onConnected() {
            // The controller is created from the session token, which is only valid once
            // connected.
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(MediaControllerCallback())
            }
            // postValue works from any thread; observers see the value on the main thread.
            isConnected.postValue(true)
            pendingCommands.forEach { (command, parameters) ->
                mediaController.sendCommand(command, parameters, null)
            }
            // Clearing after the flush keeps a reconnect from sending the same commands twice.
            pendingCommands.clear()
        }

        override fun onConnectionSuspended() {
            isConnected.postValue(false)
        }

        override fun onConnectionFailed() {
            isConnected.postValue(false)
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // A null state is replaced with STATE_NONE, so observers never receive null here.
            playbackState.postValue(state ?: EMPTY_PLAYBACK_STATE)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            nowPlaying.postValue(metadata)
        }

        override fun onSessionEvent(event: String?, extras: Bundle?) {
            when (event) {
                // Events other than these three are ignored. Missing extras post null.
                CURRENT_SONG -> currentSong.postValue(extras?.getSerializable(KEY_BUNDLE_CURRENT_SONG) as CurrentSong?)
                CURRENT_PLAYER_MODE -> playerMode.postValue(extras?.getSerializable(KEY_BUNDLE_CURRENT_PLAYER_MODE) as PlayerMode?)
                CURRENT_PLAYER_TIME -> playerTime.postValue(extras?.getSerializable(KEY_BUNDLE_CURRENT_PLAYER_TIME) as DateTime?)
            }
        }

        override fun onSessionDestroyed() {
            // A destroyed session is handled like a suspension, so isConnected turns false.
            mediaBrowserConnectionCallback.onConnectionSuspended()
        }
    }
}

/**
 * STATE_NONE at position 0 and speed 0.
 */
private val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
    .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
    .build()
