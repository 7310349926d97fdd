/*
 * Handles the broadcast that SupportAlarmManager schedules for the sleep timer. When the broadcast
 * carries the sleep timer id, it pauses the media session through the shared
 * MediaSessionConnection and then saves the stored sleep timer as disabled.
 */
package at.orf.android.alarm.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import at.orf.android.service.common.MediaSessionConnection
import at.orf.android.sleeptimer.loadSleepTimer
import at.orf.android.sleeptimer.saveSleepTimer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

const val SLEEP_TIMER_ALARM_ID = 672365

/**
 * When the sleep timer's alarm fires, pauses playback and turns the stored timer off.
 */
class AlarmReceiver : BroadcastReceiver(), KoinComponent {
    private val mediaSessionConnection: MediaSessionConnection by inject()
    private val preferences: SharedPreferences by inject()

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as 0, so a broadcast with any other id or with no id does nothing.
        if (intent.getIntExtra(EXTRA_ALARM_ID, 0) == SLEEP_TIMER_ALARM_ID) {
            // transportControls needs the controller that is only created on connect, so the call
            // is made only while the connection stands.
            if (mediaSessionConnection.isConnected.value == true) {
                mediaSessionConnection.transportControls.pause()
            }
            // copy keeps every other stored setting of the timer and changes only isEnabled.
            preferences.saveSleepTimer(preferences.loadSleepTimer().copy(isEnabled = false))
        }
    }
}
