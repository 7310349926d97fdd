/*
 * Builds the media-style notification for the session given by a token. It makes sure the
 * NOW_PLAYING channel exists, then reads the current metadata and playback state through a fresh
 * controller. It offers one play or pause action, sent as a media button intent to the session.
 * Calling it again after a state change gives a notification with the other action.
 */
package at.orf.android.service.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import at.orf.android.R
import at.orf.android.service.media.extensions.isPlaying

const val NOW_PLAYING_CHANNEL = "at.orf.android.media.NOW_PLAYING"

/**
 * Builds the media-style notification of what the session plays, with a play/pause action.
 */
class NotificationBuilder(private val context: Context) {
    /**
     * The platform manager is used directly because channels exist only from API 26.
     */
    private val platformNotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun buildNotification(sessionToken: MediaSessionCompat.Token): Notification {
        // The channel is created once and reused on every later call; IMPORTANCE_LOW posts without
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            platformNotificationManager.getNotificationChannel(NOW_PLAYING_CHANNEL) == null) {
            platformNotificationManager.createNotificationChannel(NotificationChannel(
                NOW_PLAYING_CHANNEL, context.getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW))
        }
        // A new controller on each call means the notification reflects the state at the time it
        // is built.
        val controller = MediaControllerCompat(context, sessionToken)
        val metadata = controller.metadata
        // While playing, the action pauses; in any other state, including null, it plays.
        val action = if (controller.playbackState.isPlaying) {
            NotificationCompat.Action(R.drawable.ic_pause, context.getString(R.string.pause),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE))
        } else {
            NotificationCompat.Action(R.drawable.ic_play, context.getString(R.string.play),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY))
        }
        // With null metadata, title, text and large icon are simply left empty.
        return NotificationCompat.Builder(context, NOW_PLAYING_CHANNEL)
            .setContentIntent(controller.sessionActivity)
            .setContentTitle(metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
            .setContentText(metadata?.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
            .setLargeIcon(metadata?.getBitmap(MediaMetadataCompat.METADATA_KEY_ART))
            .setSmallIcon(R.drawable.ic_play)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(action)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(sessionToken)
                .setShowActionsInCompactView(0))
            .build()
    }
}
