/*
 * Requests and abandons audio focus for the media session and reacts to focus changes through its
 * transport controls. hasFocus stops a second request while focus is held. resumeOnFocusGain
 * records whether a transient loss interrupted playback, so that the next gain resumes only in
 * that case. Example: a call arrives while playing, giving LOSS_TRANSIENT, which sets the flag and
 * pauses; the following GAIN clears the flag and plays.
 */
package at.orf.android.service.media

import android.content.Context
import android.media.AudioManager
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import at.orf.android.service.media.extensions.isPlaying

/**
 * Holds audio focus for the session while it plays: losing focus pauses, and regaining it after a
 * transient loss resumes.
 */
class PlayerAudioManager(
    context: Context,
    private var currentPlayerMode: PlayerMode,
    private val mediaSession: MediaSessionCompat
) {
    /**
     * Also used to build focusRequest below, so it must be set first.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var hasFocus = false
    private var resumeOnFocusGain = false

    /**
     * A single request object is used for both request and abandon; the abandon call must use the
     * same request that was granted.
     */
    private val focusRequest = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributesCompat.Builder()
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .build()
        )
        .setOnAudioFocusChangeListener { onAudioFocusChange(it) }
        .build()

    fun setCurrentPlayerMode(playerMode: PlayerMode) {
        currentPlayerMode = playerMode
    }

    fun register() {
        if (!hasFocus) {
            // Only a GRANTED result counts; any other result leaves hasFocus false, so the next
            // register asks again.
            hasFocus = AudioManagerCompat.requestAudioFocus(audioManager, focusRequest) ==
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
    }

    /**
     * With abandon false the focus is kept, so that a pause by a transient loss can still resume.
     */
    fun unregister(abandon: Boolean = true) {
        // Abandoning also clears the resume flag, so a later gain cannot restart playback.
        if (abandon && hasFocus) {
            AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest)
            hasFocus = false
            resumeOnFocusGain = false
        }
    }

    private fun onAudioFocusChange(focusChange: Int) {
        val controls = mediaSession.controller.transportControls
        when (focusChange) {
            // A gain with the flag clear, as after a user pause, leaves playback paused.
            AudioManager.AUDIOFOCUS_GAIN -> if (resumeOnFocusGain) {
                resumeOnFocusGain = false
                controls.play()
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Permanent loss drops hasFocus, so the next register requests focus again.
                hasFocus = false
                resumeOnFocusGain = false
                controls.pause()
            }
            // A loss that allows ducking is also handled by pausing, not by lowering the volume.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // The flag is read before pausing, while the session still reports whether it is
                // playing.
                resumeOnFocusGain = mediaSession.controller.playbackState.isPlaying
                controls.pause()
            }
        }
    }
}
