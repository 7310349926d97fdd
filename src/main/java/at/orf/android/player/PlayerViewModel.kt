/*
 * Exposes MediaSessionConnection's state as read-only LiveData and turns UI actions into transport
 * controls or custom session commands. Commands go through sendCommand, which queues them until
 * the session is connected.
 */
package at.orf.android.player

import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import at.orf.android.models.CurrentSong
import at.orf.android.service.common.APP_IN_FOREGROUND
import at.orf.android.service.common.KEY_APP_IN_FOREGROUND
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.service.common.PLAY_LIVE_STREAM
import at.orf.android.service.media.PlayerMode
import at.orf.android.service.media.extensions.isPlaying

class PlayerViewModel(private val mediaSessionConnection: MediaSessionConnection) : ViewModel() {
    /**
     * These are the connection's own MutableLiveData, seen through the read-only type.
     */
    val currentSong: LiveData<CurrentSong> = mediaSessionConnection.currentSong
    val playerMode: LiveData<PlayerMode> = mediaSessionConnection.playerMode
    val playbackState: LiveData<PlaybackStateCompat> = mediaSessionConnection.playbackState

    fun playLiveStream() {
        mediaSessionConnection.sendCommand(PLAY_LIVE_STREAM, null)
    }

    fun toggleAppInForeground(inForeground: Boolean) {
        // The flag travels in the bundle under KEY_APP_IN_FOREGROUND.
        mediaSessionConnection.sendCommand(APP_IN_FOREGROUND, bundleOf(KEY_APP_IN_FOREGROUND to inForeground))
    }

    /**
     * Pauses what plays, resumes what is paused, and starts live when nothing was played yet.
     */
    fun playPause() {
        when {
            // The connection starts with a STATE_NONE state, so the first tap before any playback
            // falls through to the live stream. A stopped or null state does too.
            playbackState.value.isPlaying -> mediaSessionConnection.transportControls.pause()
            playbackState.value?.state == PlaybackStateCompat.STATE_PAUSED -> mediaSessionConnection.transportControls.play()
            else -> playLiveStream()
        }
    }
}
