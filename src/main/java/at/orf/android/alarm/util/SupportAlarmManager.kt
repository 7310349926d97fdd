/*
 * Turns an alarm id and a time into a wake-up alarm that fires AlarmReceiver. The same id always
 * builds an equal PendingIntent, so setting an alarm again under that id replaces the earlier one,
 * and cancelling by id removes it. With a null context every call does nothing.
 */
package at.orf.android.alarm.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import org.joda.time.DateTime

const val EXTRA_ALARM_ID = "alarm_id"

/**
 * Schedules and cancels alarms that AlarmReceiver handles, each under its own id.
 */
class SupportAlarmManager(context: Context?) {
    /**
     * The application context is kept so that an Activity passed in is not held by this object.
     */
    private val context = context?.applicationContext
    private val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager?

    fun setAlarm(dateTime: DateTime, id: Int) {
        // No AlarmManager, from a null context, means no alarm is set.
        val alarmManager = alarmManager ?: return
        val pendingIntent = pendingIntent(id)
        // Without the exact alarm permission (API 31 on) the alarm may come a little late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dateTime.millis, pendingIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on, the alarm also fires while the device idles in Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dateTime.millis, pendingIntent)
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, dateTime.millis, pendingIntent)
        }
    }

    /**
     * Cancelling matches by request code and intent, so an id that was never set is simply
     * ignored.
     */
    fun cancelAlarm(id: Int) {
        alarmManager?.cancel(pendingIntent(id))
    }

    /**
     * The id serves both as the request code and as the extra; distinct ids give distinct
     * PendingIntents. For example, SLEEP_TIMER_ALARM_ID 672365 reaches AlarmReceiver as alarm_id
     * 672365.
     */
    private fun pendingIntent(id: Int): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).putExtra(EXTRA_ALARM_ID, id)
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent; FLAG_IMMUTABLE is
        // only available from API 23.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        return PendingIntent.getBroadcast(context, id, intent, flags)
    }
}
