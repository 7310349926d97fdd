/*
 * Image button whose icon and content description follow a PlaybackStateCompat, as judged by the
 * isPlaying extension.
 */
package at.orf.android.player.ui

import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import at.orf.android.R
import at.orf.android.service.media.extensions.isPlaying

/**
 * Shows pause while the session plays or buffers, and play otherwise.
 */
class PlayPauseButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {

    /**
     * A new button shows play until the first state arrives.
     */
    init {
        setPlaybackState(null)
    }

    /**
     * A null state counts as not playing.
     */
    fun setPlaybackState(state: PlaybackStateCompat?) {
        val isPlaying = state.isPlaying
        setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        contentDescription = context.getString(if (isPlaying) R.string.pause else R.string.play)
    }
}
