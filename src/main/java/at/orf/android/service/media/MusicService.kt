/*
 * Runs a media browser service that plays live radio, on-demand broadcast archives and podcast
 * episodes through one ExoPlayer bound to a MediaSessionCompat. Clients send custom commands
 * through the session. The command handler built in onCreate switches the player mode, loads live
 * or broadcast data from PlayerRepository on a main-thread coroutine scope, and turns a target
 * time into a stream URL plus a millisecond offset. A repeating timer refreshes the live schedule,
 * and checkCurrentMetadata maps the current time to a broadcast item, publishing it as session
 * events and as session metadata with artwork loaded by Glide. A controller callback watches the
 * resulting playback state and metadata to post the notification and to enter or leave the
 * foreground state.
 */
package at.orf.android.service.media

import android.app.ForegroundServiceStartNotAllowedException
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.media.MediaBrowserServiceCompat

import at.orf.android.R
import at.orf.android.models.CurrentSong
import at.orf.android.ondemand.model.Broadcast
import at.orf.android.ondemand.model.BroadcastItem
import at.orf.android.ondemand.model.Stream
import at.orf.android.player.getBroadcastByTime
import at.orf.android.player.getLiveBroadcastItems
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.player.repository.PlayerRepository
import at.orf.android.podcasts.models.Episode
import at.orf.android.podcasts.repository.PodcastRepository
import at.orf.android.service.media.extensions.filterItems
import at.orf.android.service.media.extensions.getBroadcastItemByTime
import at.orf.android.service.media.extensions.getFirstMarkIn
import at.orf.android.service.media.extensions.getItemById
import at.orf.android.service.media.extensions.getStream

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.util.Timer
import java.util.UUID

import kotlin.concurrent.fixedRateTimer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType

import org.koin.android.ext.android.inject

import timber.log.Timber

/**
 * This class extends [MediaBrowserServiceCompat] and plays live streams, on-demand broadcasts
 * and podcast episodes through a [MediaSessionCompat].
 */
open class MusicService : MediaBrowserServiceCompat() {
    /**
     * Created in onCreate and released in onDestroy; playback requests are issued through its
     * controller's transport controls so that the connector and the player receive them.
     */
    protected lateinit var mediaSession: MediaSessionCompat
    /**
     * A second controller on the same session, used to read the current metadata and to receive
     * the state callbacks that drive the notification.
     */
    protected lateinit var mediaController: MediaControllerCompat
    /**
     * Binds exoPlayer to the session and routes prepare and command requests to the playback
     * preparer.
     */
    protected lateinit var mediaSessionConnector: MediaSessionConnector

    /**
     * A supervisor job, so one failed network coroutine does not cancel its siblings; cancelled in
     * onDestroy, which also drops any refresh still pending.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    /**
     * Broadcast and item currently described to clients; live lookups, on-demand loads and podcast
     * commands replace them, and metadata building reads them.
     */
    private var currentItem: BroadcastItem? = null
    private var currentBroadcast: Broadcast? = null

    private lateinit var notificationManager: NotificationManagerCompat
    private lateinit var notificationBuilder: NotificationBuilder

    /**
     * Records whether startForeground succeeded, so the callback promotes and demotes the service
     * only once per transition.
     */
    private var isForegroundService = false

    private lateinit var packageValidator: PackageValidator
    private val configRepository: ConfigRepository by inject()

    /**
     * Music content with media usage, handed to the player with audio focus handling switched off.
     */
    private val uAmpAudioAttributes = AudioAttributes.Builder()
        .setContentType(C.CONTENT_TYPE_MUSIC)
        .setUsage(C.USAGE_MEDIA)
        .build()

    private val playerRepository: PlayerRepository by inject()
    internal val podcastRepository: PodcastRepository by inject()

    /**
     * A random identifier for this service instance, appended as the user id to the live URL and
     * passed into the on-demand URL format.
     */
    private val uniqueSessionId: String = UUID.randomUUID().toString()

    /**
     * Selects how seeking and metadata work: live follows wall-clock time, on-demand follows a
     * timestamp inside a broadcast, and podcast follows the raw player position.
     */
    internal var currentPlayerMode: PlayerMode = PlayerMode.LIVE

    /**
     * ExoPlayer with the service's audio attributes; it does not handle audio focus itself.
     */
    private val exoPlayer: ExoPlayer by lazy {
        SimpleExoPlayer.Builder(this).build().apply {
            setAudioAttributes(uAmpAudioAttributes, false)
        }
    }

    private lateinit var playerAudioManager: PlayerAudioManager

    /**
     * Live schedule from the last successful refresh; while it is null, live metadata is not
     * rebuilt and SEEK_TO in live mode does nothing.
     */
    private var live: List<Broadcast>? = null
    /**
     * Cancelled in onDestroy together with the live refresh timer.
     */
    internal var metadataTimer: Timer? = null

    internal var initialPlayed = false

    /**
     * Non-null while the repeating live refresh runs; null means stopped, which is how
     * startLiveCallTimer avoids creating a second timer.
     */
    private var liveCallTimer: Timer? = null

    /**
     * Id of the last announced item; the starting value 0 counts as nothing announced yet, so the
     * first item found always triggers a metadata update.
     */
    private var lastItemId: Int? = 0

    /**
     * Program key of the last announced broadcast, compared to detect a new broadcast even when
     * the item id stays the same.
     */
    private var lastProgramKey: String? = null

    /**
     * Set by the APP_IN_FOREGROUND command and consulted there to decide whether the live refresh
     * timer keeps running.
     */
    internal var appInForeground: Boolean = true

    override fun onCreate() {
        super.onCreate()

        // Build a PendingIntent that can be used to launch the UI.
        val sessionActivityPendingIntent =
            packageManager?.getLaunchIntentForPackage(packageName)?.let { sessionIntent ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android 12 on, a PendingIntent must declare its mutability, so the
                    // immutable flag is used there; older versions get no flags.
                    PendingIntent.getActivity(this, 0, sessionIntent, PendingIntent.FLAG_IMMUTABLE)
                } else {
                    PendingIntent.getActivity(this, 0, sessionIntent, 0)
                }
            }

        // Create a new MediaSession.
        mediaSession = MediaSessionCompat(this, "MusicService")
            .apply {
                setSessionActivity(sessionActivityPendingIntent)
                isActive = true
            }

        /**
         * In order for [MediaBrowserCompat.ConnectionCallback.onConnected] to be called,
         * a [MediaSessionCompat.Token] needs to be set on the [MediaBrowserServiceCompat].
         *
         * It is possible to wait to set the session token, if required for a specific use-case.
         * However, the token *must* be set by the time [MediaBrowserServiceCompat.onGetRoot]
         * returns, or the connection will fail silently. (The system will not even call
         * [MediaBrowserCompat.ConnectionCallback.onConnectionFailed].)
         */
        sessionToken = mediaSession.sessionToken

        // The controller callback keeps the notification and the foreground state in sync
        // with the playback state.
        mediaController = MediaControllerCompat(this, mediaSession).also {
            it.registerCallback(MediaControllerCallback())
        }

        notificationBuilder = NotificationBuilder(this)
        notificationManager = NotificationManagerCompat.from(this)

        // Registered only while playing or buffering and unregistered in every other state, both
        // by the controller callback.
        becomingNoisyReceiver =
            BecomingNoisyReceiver(
                this,
                mediaSession.sessionToken
            )

        // Receives the starting mode here; setPlayerMode keeps it in step afterwards, and the
        // callback registers it only during playback.
        playerAudioManager = PlayerAudioManager(this, currentPlayerMode, mediaSession)

        // The media session connector will take care of responding to media button events
        // mainly focusing on playback actions like 'android.media.session.action.PLAY',
        // 'android.media.session.action.SKIP_TO_NEXT', etc.
        mediaSessionConnector = MediaSessionConnector(mediaSession)

        // Handler for custom session commands, handed to UampPlaybackPreparer below; each branch
        // reads its arguments from extras and acts through the session's transport controls, and
        // unknown commands are ignored.
        val sendCommand = {command: String?, extras: Bundle? ->
            when (command) {
                "at.orf.android.oe3.media.session.PLAY_LIVE_STREAM" -> {
                    startLiveStream()
                }

                "at.orf.android.oe3.media.session.SEEK_REWIND" -> {
                    // Podcast mode rewinds by player position; other modes rewind by absolute
                    // broadcast time, so 15 seconds back from 10:30:00 restarts the stream at
                    // 10:29:45.
                    extras?.getInt("KEY_SEEK_TIME")?.let { seconds ->
                        when (currentPlayerMode) {
                            PlayerMode.PODCAST -> {
                                // The reported position is only as fresh as
                                // lastPositionUpdateTime, so while playing the elapsed time
                                // multiplied by speed is added; position 60000 updated 2000 ms ago
                                // at speed 1.0 gives 62000.
                                val state = mediaSession.controller.playbackState
                                val currentPosition = when {
                                    state.state == PlaybackStateCompat.STATE_PLAYING ->
                                        (state.position + (SystemClock.elapsedRealtime() -
                                                state.lastPositionUpdateTime) * state.playbackSpeed).toLong()
                                    else -> state.position
                                }
                                // Seconds become milliseconds; the result is not clamped here, so
                                // it can fall below zero.
                                seekTo(currentPosition - (seconds * 1000))
                            }
                            else -> getCurrentOnDemandTimeStamp()?.let {
                                playFrom(it.minusSeconds(seconds))
                            }
                        }
                    }
                }

                "at.orf.android.oe3.media.session.PLAY_PODCAST_EPISODE" -> {
                    // The live schedule is not used in podcast mode, so its refresh timer stops
                    // before the mode switch.
                    cancelLiveCallTimer()
                    setPlayerMode(PlayerMode.PODCAST)

                    // Requires extras that hold an episode; a null value makes the cast throw.
                    val episode = extras?.getParcelable<Episode>("KEY_EPISODE") as Episode
                    val offset = extras.getLong("KEY_EPISODE_OFFSET")

                    // An episode without a URL plays nothing, but its metadata is still published
                    // below.
                    episode.url?.let {
                        playUrl(it)
                    }
                    // Offset in milliseconds from the episode start; zero or a missing key starts
                    // from the beginning.
                    if (offset > 0) {
                        seekTo(offset)
                    }
                    // The episode is wrapped in a one-item broadcast so that the same metadata
                    // path used for broadcasts can describe it.
                    currentBroadcast = Broadcast(getString(R.string.podcast), episode.duration)
                    currentItem = BroadcastItem(episode.title, episode.podcastTitle, episode.imageUrl)
                    currentBroadcast?.setItems(listOf(currentItem) as List<BroadcastItem>)
                    // Anchors getCurrentOnDemandTimeStamp to this broadcast's start, which feeds
                    // the time event sent by checkCurrentMetadata.
                    startedFromOnDemandTimeStamp = currentBroadcast?.startISO

                    // Forced, because podcast mode skips item matching and would otherwise never
                    // announce the new episode.
                    checkCurrentMetadata(true)

                }

                "at.orf.android.oe3.media.session.LOAD_BROADCAST" -> {
                    // Loading runs asynchronously; the broadcast plays from the item named by
                    // KEY_ITEM_ID when it matches, otherwise from the first mark-in.
                    cancelLiveCallTimer()
                    setPlayerMode(PlayerMode.ON_DEMAND)
                    extras?.let { extra ->
                        refreshOnDemand(extra)
                    }
                }

                "at.orf.android.oe3.media.session.SEEK_FORWARD" -> {
                    extras?.getInt("KEY_SEEK_TIME")?.let { seconds ->
                        when (currentPlayerMode) {
                            PlayerMode.PODCAST -> {
                                val state = mediaSession.controller.playbackState
                                val currentPosition = when {
                                    state.state == PlaybackStateCompat.STATE_PLAYING ->
                                        (state.position + (SystemClock.elapsedRealtime() -
                                                state.lastPositionUpdateTime) * state.playbackSpeed).toLong()
                                    else -> state.position
                                }
                                seekTo(currentPosition + (seconds * 1000))
                            }
                            else -> getCurrentOnDemandTimeStamp()?.let {
                                playFrom(it.plusSeconds(seconds))
                            }
                        }
                    }
                }

                "at.orf.android.oe3.media.session.PLAY_FROM_START" -> {
                    // From live, the running broadcast is reloaded as on-demand without an item id
                    // so it starts from its first mark-in; on-demand replays the first mark-in
                    // directly; podcast mode ignores the command.
                    when (currentPlayerMode) {
                        PlayerMode.LIVE -> {
                            setPlayerMode(PlayerMode.ON_DEMAND)
                            refreshOnDemand(bundleOf(
                                "KEY_PROGRAM_KEY" to currentBroadcast?.programKey,
                                "KEY_BROADCAST_DAY" to currentBroadcast?.broadcastDay))
                        }
                        PlayerMode.ON_DEMAND -> {
                            playFromFirstMarkIn()
                        }
                        else -> {
                        }
                    }
                }
                "at.orf.android.oe3.media.session.RESTART_ON_DEMAND" -> {
                    // Replays from the currently computed broadcast time, which builds a fresh
                    // stream URL for the same moment.
                    getCurrentOnDemandTimeStamp()?.let {
                        playFrom(it)
                    }
                }
                "at.orf.android.oe3.media.session.APP_IN_FOREGROUND" -> {
                    // Missing extras count as foreground. In the background, the refresh only
                    // stops when nothing is playing or buffering, so live metadata keeps updating
                    // during background playback.
                    appInForeground = extras?.getBoolean("KEY_APP_IN_FOREGROUND") ?: true
                    if (appInForeground) {
                        startLiveCallTimer()
                    } else {
                        if (mediaSession.controller.playbackState.state != PlaybackStateCompat.STATE_BUFFERING && mediaSession.controller.playbackState.state != PlaybackStateCompat.STATE_PLAYING) {
                            cancelLiveCallTimer()
                        }
                    }
                }
                "at.orf.android.oe3.media.session.SEEK_TO" -> {
                    // Needs a DateTime under KEY_SEEK_TO; a missing value makes the cast throw.
                    val timestamp = extras?.getSerializable("KEY_SEEK_TO") as DateTime
                    when (currentPlayerMode) {
                        PlayerMode.LIVE -> {
                            // In live mode the timestamp only selects the broadcast; the start
                            // position then comes from KEY_ITEM_ID or the first mark-in, not from
                            // the timestamp itself.
                            live?.let { liveBroadcasts ->
                                cancelLiveCallTimer()
                                val broadcast = getBroadcastByTime(liveBroadcasts, timestamp)
                                setPlayerMode(PlayerMode.ON_DEMAND)
                                refreshOnDemand(bundleOf(
                                    "KEY_ITEM_ID" to extras.getInt("KEY_ITEM_ID"),
                                    "KEY_PROGRAM_KEY" to broadcast?.programKey,
                                    "KEY_BROADCAST_DAY" to broadcast?.broadcastDay))
                            }
                        }
                        PlayerMode.PODCAST -> {
                            // In podcast mode the timestamp's epoch milliseconds are used directly
                            // as the player position.
                            seekTo(timestamp.millis)
                        }
                        else -> {
                            playFrom(timestamp)
                        }
                    }
                }
                else -> {

                }
            }
        }

        // The preparer receives the player and the command handler; the connector calls it for
        // prepare requests and custom commands.
        val uampPlaybackPreparer = UampPlaybackPreparer(this, exoPlayer, sendCommand)

        mediaSessionConnector.setPlayer(exoPlayer)
        mediaSessionConnector.setPlaybackPreparer(uampPlaybackPreparer)
        // Keeps the metadata that updateMetadata sets, instead of the player's empty one.
        mediaSessionConnector.setMediaMetadataProvider { mediaController.metadata }

        packageValidator = PackageValidator(this, R.xml.allowed_media_browser_callers)

        // The service starts in live mode, so the live refresh begins at creation.
        startLiveCallTimer()
    }

    /**
     * The mode is set before play, and the refresh result arrives later on the main thread, so
     * checkCurrentMetadata already sees live mode when it runs.
     */
    fun startLiveStream() {
        startLiveCallTimer()
        refreshLive()
        setPlayerMode(PlayerMode.LIVE)
        // Without Google Play services, the alternative live URL from getShoutcastLiveUrl replaces
        // the default one.
        val gmsInstalled = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS

        var liveUrl = configRepository.getLiveUrl(this)

        if (!gmsInstalled) {
            liveUrl = configRepository.getShoutcastLiveUrl(this)
        }
        // The session id is appended as a userid query parameter.
        mediaSession.controller.transportControls.playFromUri(Uri.parse(liveUrl + "?userid=" + uniqueSessionId), null)
    }

    private fun refreshLive() {
        // Runs on the main dispatcher, so live and the metadata derived from it change on the main
        // thread even when the timer thread triggers this.
        serviceScope.launch {
            try {
                val response = playerRepository.getLive()
                if (response.isSuccessful) {
                    // A successful response with an empty body sets live to null.
                    live = response.body()
                    checkCurrentMetadata(true)
                }
            } catch (e: Exception) {
                // Failed refreshes are ignored; the timer retries.
            }
        }
        Timber.d("Do Live Call!")
    }

    private fun refreshOnDemand(bundle: Bundle) {
        serviceScope.launch {
            try {
                // Missing keys arrive as a null program key and a broadcast day of 0.
                val response = playerRepository.getBroadcastDetails(
                    bundle.getString("KEY_PROGRAM_KEY"),
                    bundle.getInt("KEY_BROADCAST_DAY"))
                if (response.isSuccessful) {
                    response.body()?.let { broadcast ->
                        currentBroadcast = broadcast
                        // filterItems runs before the item lookup, so the lookup only sees the
                        // filtered list.
                        currentBroadcast?.filterItems()
                        // The matching item's start wins; with no match or no start time, playback
                        // falls back to the first mark-in.
                        currentBroadcast?.getItemById(bundle.getInt("KEY_ITEM_ID"))?.startISO?.let {
                            playFrom(it)
                        } ?: run {
                            playFromFirstMarkIn()
                        }
                    }
                }
            } catch (ex: Exception) {
                // Failed loads are ignored.
            }
        }
    }

    /**
     * Falls back to the start of the first stream when there is no mark-in timestamp; with no
     * broadcast or no stream start, nothing plays.
     */
    private fun playFromFirstMarkIn() {
        val firstMarkIn = currentBroadcast?.getFirstMarkIn()
        if (firstMarkIn?.timestampISO != null) {
            Timber.d("play from first mark in")
            playFrom(firstMarkIn.timestampISO)
        } else {
            currentBroadcast?.streams?.first()?.startISO?.let {
                playFrom(it)
            }
        }
    }

    /**
     * Broadcast time that corresponds to player position zero of the current stream; adding the
     * player position to it gives the current broadcast time.
     */
    private var startedFromOnDemandTimeStamp: DateTime? = null

    /**
     * Picks the stream covering the target time and starts it at the offset from the stream's
     * start; a stream starting at 10:00:00 with a target of 10:05:30 gives 330000 ms. Without a
     * covering stream, playback pauses.
     */
    private fun playFrom(playFrom: DateTime) {
        currentBroadcast?.getStream(playFrom)?.let { stream ->
            startedFromOnDemandTimeStamp = playFrom
            checkCurrentMetadata(true)
            stream.startISO?.let { startTime ->
                val offset = Period(startTime, playFrom, PeriodType.millis()).millis
                playStream(stream, offset.toLong())
            }
        } ?: run {
            mediaSession.controller.transportControls.pause()
        }
    }

    private fun playStream(stream: Stream?, offset: Long) {
        val urlPre = configRepository.getOnDemandPreUrl(this)
        Timber.d("urlPre: $urlPre")
        // Stream id, millisecond offset and session id fill the on-demand URL format resource, and
        // the configured prefix is prepended.
        val urlPost = getString(R.string.on_demand_stream_url_post, stream?.loopStreamId, offset, uniqueSessionId)
        playUrl(urlPre + urlPost)
    }

    private fun playUrl(url: String) {
        mediaSession.controller.transportControls.playFromUri(Uri.parse(url), null)
    }

    /**
     * Seeks within the current item and then resumes, so seeking while paused also starts
     * playback.
     */
    private fun seekTo(seekTo: Long) {
        mediaSession.controller.transportControls.apply {
            seekTo(seekTo)
            play()
        }
    }

    fun getUserAgent(): String = Util.getUserAgent(this, "bl_oberoesterreich")

    /**
     * Fires at once and then every 30 seconds on a daemon thread; calling it while a timer exists
     * does nothing.
     */
    private fun startLiveCallTimer() {
        if (liveCallTimer == null) {
            liveCallTimer = fixedRateTimer(
                "TIMER_THREAD", true,
                0,30000
            ) {
                refreshLive()
            }
        }
    }

    /**
     * Resetting to null lets startLiveCallTimer create a new timer later, since a cancelled Timer
     * cannot be rescheduled.
     */
    internal fun cancelLiveCallTimer() {
        liveCallTimer?.cancel()
        liveCallTimer = null
    }


    /**
     * Anchor plus estimated player position, so an anchor of 10:05:30 and a position of 62000
     * gives 10:06:32; null until an anchor has been set.
     */
    private fun getCurrentOnDemandTimeStamp(): DateTime? {
        return startedFromOnDemandTimeStamp?.let { startFrom ->
            val state = mediaSession.controller.playbackState
            val currentPosition = when {
                state.state == PlaybackStateCompat.STATE_PLAYING ->
                    (state.position + (SystemClock.elapsedRealtime() -
                            state.lastPositionUpdateTime) * state.playbackSpeed).toLong()
                else -> state.position
            }
            startFrom.plus(currentPosition)
        }
    }

    /**
     * Keeps the field, the audio manager and connected clients in agreement, the last through a
     * session event that carries the mode.
     */
    private fun setPlayerMode(playerMode: PlayerMode) {
        currentPlayerMode = playerMode
        playerAudioManager.setCurrentPlayerMode(playerMode)
        mediaSession.sendSessionEvent("at.orf.android.oe3.media.session.CURRENT_PLAYER_MODE",
            bundleOf("KEY_BUNDLE_CURRENT_PLAYER_MODE" to currentPlayerMode))
    }

    /**
     * Announces the song twice: at once as a CURRENT_SONG event, and as session metadata, which
     * waits for the artwork when an image URL exists. The item image is preferred and the
     * moderator image is the fallback.
     */
    private fun updateMetadata(forced: Boolean = false) {
        val currentSong = CurrentSong(currentBroadcast, currentItem, forced)
        mediaSession.sendSessionEvent("at.orf.android.oe3.media.session.CURRENT_SONG",
            bundleOf("KEY_BUNDLE_CURRENT_SONG" to currentSong))

        var imageUrl = currentSong.itemImageUrl
        if (imageUrl.isNullOrEmpty()) {
            imageUrl = currentSong.moderatorImageUrl
        }

        Timber.d(
            "updateMetadata title: ${currentSong.title}, interpreter: ${currentSong.interpreter}, " +
                    "subtitle: ${currentSong.subtitle}, currentBroadcast?.title: ${currentBroadcast?.title}, " +
                    "currentBroadcast?.moderator: ${currentBroadcast?.moderator}, imageUrl: $imageUrl")



        if (!imageUrl.isNullOrEmpty()) {
            Glide.with(this)
                .asBitmap()
                .load(imageUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // The captured currentSong is used, but broadcast title, moderator and
                        // mode are read when this callback runs.
                        mediaSession.setMetadata(createMetadata(currentSong, resource).build())
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        } else {
            mediaSession.setMetadata(createMetadata(currentSong, null).build())
        }
    }

    /**
     * The player mode goes under a custom key so clients can tell the modes apart; a null bitmap
     * leaves the art entry empty.
     */
    private fun createMetadata(currentSong: CurrentSong, bitmap: Bitmap?): MediaMetadataCompat.Builder {
        return MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSong.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentSong.interpreter)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentSong.subtitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentBroadcast?.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, currentBroadcast?.moderator)
            .putString("METADATA_KEY_PLAYER_MODE", currentPlayerMode.toString()).apply {
                this.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
            }
    }

    /**
     * Recomputes the current item, announces it when it changed or when forced, and then sends the
     * current time as an event.
     */
    internal fun checkCurrentMetadata(force: Boolean = false) {
        if (currentPlayerMode == PlayerMode.LIVE) {
            live?.let { liveBroadcasts ->
                currentBroadcast = getBroadcastByTime(liveBroadcasts, DateTime.now())
                currentBroadcast?.setItems(getLiveBroadcastItems(liveBroadcasts))

                currentBroadcast?.filterItems()
            }
        }

        currentBroadcast?.let { broadcast ->
            val currentTime = when {
                currentPlayerMode == PlayerMode.LIVE -> DateTime.now()
                else -> getCurrentOnDemandTimeStamp()
            }

            if (currentPlayerMode != PlayerMode.PODCAST) {
                // An update happens when forced, when the item id differs from the last announced
                // one, when the program key changes, or on the first item found after start.
                val newItem = broadcast.getBroadcastItemByTime(currentTime)
                currentItem = newItem
                if (force) {
                    updateMetadata(force)
                } else if (newItem != null) {
                    // A lastItemId of 0 means nothing has been announced yet, so the else branch
                    // records the first id and announces it.
                    if (lastItemId == null || lastItemId != 0) {
                        if (lastItemId != currentItem?.id) {
                            lastItemId = currentItem?.id
                            updateMetadata(force)
                        } else if (lastProgramKey !== currentBroadcast?.programKey) {
                            lastProgramKey = currentBroadcast?.programKey
                            updateMetadata(force)
                        }
                    } else {
                        lastItemId = currentItem?.id
                        updateMetadata(force)
                    }
                } else {
                    // With no item at this time, only a change of program key triggers an update;
                    // when no key has been recorded yet, the broadcast is always announced.
                    if (!lastProgramKey.isNullOrEmpty()) {
                        if (lastProgramKey !== currentBroadcast?.programKey) {
                            lastProgramKey = currentBroadcast?.programKey
                            updateMetadata(force)
                        }
                    } else {
                        lastProgramKey = currentBroadcast?.programKey
                        updateMetadata(force)
                    }
                }

                // Gives later calls a baseline key when no branch above recorded one.
                if (lastProgramKey.isNullOrEmpty()) {
                    lastProgramKey = currentBroadcast?.programKey
                }

            } else if (force) {
                updateMetadata(force)
            }

            // On-demand and podcast report the computed broadcast time; live mode, or a missing
            // time, reports the current wall-clock time.
            if ((currentPlayerMode == PlayerMode.ON_DEMAND || currentPlayerMode == PlayerMode.PODCAST) && currentTime != null) {
                mediaSession.sendSessionEvent("at.orf.android.oe3.media.session.CURRENT_PLAYER_TIME",
                    bundleOf("KEY_BUNDLE_CURRENT_PLAYER_TIME" to currentTime))
            } else {
                mediaSession.sendSessionEvent("at.orf.android.oe3.media.session.CURRENT_PLAYER_TIME",
                    bundleOf("KEY_BUNDLE_CURRENT_PLAYER_TIME" to DateTime()))
            }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        // Stop playback when the app's task is removed.
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
    }

    /**
     * Both timers stop before the session and player are released, and cancelling the job drops
     * any request that is still pending.
     */
    override fun onDestroy() {
        metadataTimer?.cancel()
        cancelLiveCallTimer()

        playerAudioManager.unregister()
        mediaSession.run {
            isActive = false
            release()
        }
        exoPlayer.release()
        serviceJob.cancel()
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {
        // Every caller receives the same root, with no extras.
        return BrowserRoot("/", null)
    }

    override fun onLoadChildren(
        parentMediaId: String,
        result: Result<List<MediaBrowserCompat.MediaItem>>
    ) {
        // The result is detached and not sent within this method.
        result.detach()
    }

    /**
     * Removes the now playing notification together with the foreground state.
     */
    private fun removeNowPlayingNotification() {
        // Passing true also removes the notification that was posted for the foreground state.
        stopForeground(true)
    }

    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver

    /**
     * Class to receive callbacks about state changes to the [MediaSessionCompat]. In response
     * to those callbacks this class:
     *
     * - Build/update the service's notification.
     * - Register/unregister a broadcast receiver for [AudioManager.ACTION_AUDIO_BECOMING_NOISY].
     * - Calls [Service.startForeground] and [Service.stopForeground].
     */
    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Timber.d("Metadata title: ${metadata?.description?.title}")
            // The notification is not rebuilt for metadata that has neither a title nor a
            // subtitle.
            if (metadata?.description?.title == null && metadata?.description?.subtitle == null ) {
                return
            }
            val state = mediaController.playbackState
            state?.let {
                // Launching on the main scope posts the update after the current callback returns.
                serviceScope.launch {
                    updateNotification(state)
                }
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            state?.let {
                serviceScope.launch {
                    updateNotification(state)
                }
            }
        }

        /**
         * Updates the notification and the foreground state for the given playback state.
         *
         * @param state The current media player state.
         */
        fun updateNotification(state: PlaybackStateCompat) {
            val updatedState = state.state
            val metadata = mediaController.metadata
            // Skip building a notification when metadata is null or the state is "none".
            val notification = if (metadata == null || updatedState == PlaybackStateCompat.STATE_NONE) {
                null
            } else {
                notificationBuilder.buildNotification(mediaSession.sessionToken)
            }
            when (updatedState) {
                // Playing or buffering: receivers are registered, the notification is posted and
                // the service is promoted to foreground once; every other state undoes this.
                PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING -> {
                    becomingNoisyReceiver.register()
                    playerAudioManager.register()
                    if (notification != null) {
                        // notify and startForeground share this id, so both update the same
                        // notification.
                        notificationManager.notify(45881, notification)
                        try {
                            if (!isForegroundService) {
                                // Starting the service first keeps it running after clients
                                // unbind, then startForeground promotes it. From Android 12 on,
                                // this can throw while the app is in the background; the error is
                                // logged, isForegroundService stays false, and a later state
                                // change tries again.
                                ContextCompat.startForegroundService(
                                    applicationContext,
                                    Intent(applicationContext, this@MusicService.javaClass)
                                )
                                startForeground(45881, notification)
                                isForegroundService = true
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e is ForegroundServiceStartNotAllowedException) {
                                // App not in a valid state to start foreground service
                                //  (e.g. started from bg)
                                Timber.d("Start foreground service in background failed")
                            }
                        }

                    }
                }
                else -> {
                    becomingNoisyReceiver.unregister()
                    playerAudioManager.unregister(false)
                    // Only a service in the foreground is demoted; stopForeground(false) keeps the
                    // notification, which is then refreshed or removed below.
                    if (isForegroundService) {
                        stopForeground(false)
                        isForegroundService = false

                        // If playback has ended, also stop the service.
                        if (updatedState == PlaybackStateCompat.STATE_NONE) {
                            // The service stops only when the state reaches none while it is still
                            // in the foreground.
                            stopSelf()
                        }

                        if (notification != null) {
                            notificationManager.notify(45881, notification)
                        } else {
                            removeNowPlayingNotification()
                        }
                    }
                }
            }
        }
    }
}
