package at.orf.android.service.media.extensions

import android.support.v4.media.session.PlaybackStateCompat

/**
 * Playing or about to play: buffering counts, as it ends in playback.
 */
val PlaybackStateCompat?.isPlaying: Boolean
    get() = this?.state == PlaybackStateCompat.STATE_PLAYING || this?.state == PlaybackStateCompat.STATE_BUFFERING
