/*
 * Defines the sleep timer state and saves or loads it in SharedPreferences under three keys.
 */
package at.orf.android.sleeptimer

import android.content.SharedPreferences
import org.joda.time.DateTime

/**
 * The sleep timer: whether it runs, when it ends, and the picked option (0 to 3).
 */
data class SleepTimerModel(
    val isEnabled: Boolean = false,
    val sleepTimerTime: DateTime = DateTime.now(),
    val selectedOption: Int = 0
)

private const val KEY_ENABLED = "sleep_timer_enabled"
private const val KEY_TIME = "sleep_timer_time"
private const val KEY_OPTION = "sleep_timer_option"

/**
 * With nothing saved, this gives a disabled timer, option 0 and an end time of now, the same as
 * the model's defaults.
 */
fun SharedPreferences.loadSleepTimer() = SleepTimerModel(
    getBoolean(KEY_ENABLED, false),
    DateTime(getLong(KEY_TIME, DateTime.now().millis)),
    getInt(KEY_OPTION, 0)
)

fun SharedPreferences.saveSleepTimer(model: SleepTimerModel) {
    // The end time is stored as epoch millis, so on load it comes back in the default time zone.
    edit().putBoolean(KEY_ENABLED, model.isEnabled)
        .putLong(KEY_TIME, model.sleepTimerTime.millis)
        .putInt(KEY_OPTION, model.selectedOption)
        .apply()
}
