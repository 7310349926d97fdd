/*
 * Listens for ACTION_AUDIO_BECOMING_NOISY while registered and pauses the session through its own
 * controller. The registered flag makes register and unregister safe to call repeatedly.
 */
package at.orf.android.service.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat

/**
 * Pauses playback when the audio output becomes noisy, such as headphones being unplugged.
 */
class BecomingNoisyReceiver(
    private val context: Context,
    sessionToken: MediaSessionCompat.Token
) : BroadcastReceiver() {

    private val noisyIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    /**
     * The controller is built once from the token and reused for every pause.
     */
    private val controller = MediaControllerCompat(context, sessionToken)
    private var registered = false

    fun register() {
        // Registering twice would deliver each broadcast twice.
        if (!registered) {
            context.registerReceiver(this, noisyIntentFilter)
            registered = true
        }
    }

    fun unregister() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag guards against it.
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The action is checked again, even though the filter matches only this one action.
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            controller.transportControls.pause()
        }
    }
}
