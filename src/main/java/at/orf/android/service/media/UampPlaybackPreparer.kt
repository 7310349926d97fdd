/*
 * Sets up ExoPlayer for the media session. A from-URI request replaces the player's media with one
 * source, fetched over HTTP with the service's user agent, prepares it and starts a single timer
 * on MusicService that re-reads the current item every second. A plain prepare only prepares what
 * is already set. Custom commands are passed unchanged to the sendCommand function given to the
 * constructor.
 */
package at.orf.android.service.media

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import kotlin.concurrent.fixedRateTimer

/**
 * Prepares the player for the URIs that MusicService plays, and hands the session's custom
 * commands to MusicService's sendCommand.
 */
class UampPlaybackPreparer(
    private val musicService: MusicService,
    private val exoPlayer: ExoPlayer,
    private val sendCommand: (String?, Bundle?) -> Unit?
) : MediaSessionConnector.PlaybackPreparer {

    /**
     * The metadata timer runs on its own thread, so this handler moves each check onto the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * DefaultDataSource serves local and content URIs itself and hands http and https to the
     * wrapped HTTP factory, so every network request carries the service's user agent.
     */
    private val mediaSourceFactory = DefaultMediaSourceFactory(
        DefaultDataSource.Factory(
            musicService,
            DefaultHttpDataSource.Factory().setUserAgent(musicService.getUserAgent())
        )
    )

    /**
     * Only the from-URI actions are advertised. The media-id and search variants below do nothing.
     */
    override fun getSupportedPrepareActions(): Long =
        PlaybackStateCompat.ACTION_PREPARE_FROM_URI or PlaybackStateCompat.ACTION_PLAY_FROM_URI

    /**
     * Keeps the current media source and starts no timer.
     */
    override fun onPrepare(playWhenReady: Boolean) {
        exoPlayer.playWhenReady = playWhenReady
        exoPlayer.prepare()
    }

    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) = Unit

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) = Unit

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        // setMediaSource replaces the whole playlist, so the player then holds exactly this one
        // item.
        exoPlayer.setMediaSource(mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri)))
        exoPlayer.playWhenReady = playWhenReady
        exoPlayer.prepare()
        startMetadataTimer()
    }

    /**
     * Checks every second, on the main thread, which item plays at the current position.
     */
    private fun startMetadataTimer() {
        // The timer is kept on the service, so only one runs while that field is set. A second URI
        // leaves the running timer alone, and clearing the field lets the next URI start a new
        // one.
        if (musicService.metadataTimer == null) {
            // Runs on a daemon thread, first after 1000 ms and then every 1000 ms at a fixed rate.
            musicService.metadataTimer = fixedRateTimer("METADATA_TIMER", true, 1000, 1000) {
                mainHandler.post { musicService.checkCurrentMetadata() }
            }
        }
    }

    override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean {
        sendCommand(command, extras)
        // Returning true marks every command as handled. cb is never answered, so a caller waiting
        // on a result gets none.
        return true
    }
}
