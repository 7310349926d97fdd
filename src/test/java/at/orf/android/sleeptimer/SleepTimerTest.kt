/*
 * Checks the sleep timer screen, reached through the navigation graph. Picking a duration
 * schedules an alarm in the shadow AlarmManager and starts a visible countdown, and switching off
 * cancels it. Reopening the screen keeps the choice. Firing the alarm's PendingIntent pauses
 * playback on the media session and stores the timer as disabled. Clicks advance the main looper
 * by 200 ms of simulated time rather than only idling it.
 */
package at.orf.android.sleeptimer

import android.app.AlarmManager
import android.content.SharedPreferences
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.navigation.findNavController
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.TestHost
import at.orf.android.service.common.MediaSessionConnection
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
    @get:Rule
    val host = TestHost()

    private fun MainActivity.open(): MainActivity {
        findNavController(R.id.my_nav_host_fragment).navigate(R.id.sleep_timer_dest)
        host.idle()
        return this
    }

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // idleFor advances the looper clock by 200 ms and runs whatever falls due, so short
        // delayed updates posted by the click have happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    private fun MainActivity.alarms() = shadowOf(getSystemService(AlarmManager::class.java))

    @Test
    fun pickingThirtyMinutesSchedulesTheAlarmAndCountsDownUntilSwitchedOff() {
        val activity = host.startApp().get().open()
        activity.click(R.id.min_30)
        val alarm = activity.alarms().peekNextScheduledAlarm()
        // The trigger time is computed from the wall clock at the click, so it is compared with
        // now plus 30 minutes within 5000 ms rather than exactly.
        assertTrue(abs(alarm!!.triggerAtTime - DateTime.now().plusMinutes(30).millis) < 5000)
        assertTrue(activity.findViewById<Switch>(R.id.alarm_switch).isChecked)
        val time = activity.findViewById<TextView>(R.id.time)
        // The countdown reads mm:ss; a value of 29:5x shows it started from 30:00 and has ticked
        // for under ten seconds.
        host.waitFor { time.text.matches(Regex("29:5\\d")) }
        val first = time.text.toString()
        // A second change of the text shows the countdown keeps running and did not stop after one
        // update.
        host.waitFor { time.text.toString() != first }

        activity.click(R.id.alarm_switch)
        // Switching off must cancel the alarm, leaving nothing scheduled.
        assertNull(activity.alarms().peekNextScheduledAlarm())
        assertFalse(activity.findViewById<Switch>(R.id.alarm_switch).isChecked)
    }

    @Test
    fun reopenedScreenKeepsTheTimerAndTheAlarmPausesPlaybackAndTurnsItOff() {
        val activity = host.startApp().get().open()
        activity.click(R.id.min_15)
        // Going up and reopening builds a new screen, so the checked radio button and switch must
        // come from state kept outside the old views.
        activity.findNavController(R.id.my_nav_host_fragment).navigateUp()
        activity.open()
        assertEquals(R.id.min_15, activity.findViewById<RadioGroup>(R.id.radio_group).checkedRadioButtonId)
        // The switch is checked only after the looper advances, so time is moved on before
        // asserting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(activity.findViewById<Switch>(R.id.alarm_switch).isChecked)

        val connection = GlobalContext.get().get<MediaSessionConnection>()
        // Starts playback of a URL on the test server so there is something playing for the alarm
        // to pause.
        connection.transportControls.playFromUri(android.net.Uri.parse(host.server.url("/media/x").toString()), null)
        host.waitFor { connection.playbackState.value?.state == PlaybackStateCompat.STATE_BUFFERING }
        // Sends the alarm's PendingIntent directly, as AlarmManager would when the trigger time is
        // reached.
        activity.alarms().peekNextScheduledAlarm()!!.operation!!.send()
        host.waitFor { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PAUSED }
        // Firing the alarm must also store the timer as off, read back through the
        // SharedPreferences extension.
        assertFalse(GlobalContext.get().get<SharedPreferences>().loadSleepTimer().isEnabled)
    }
}
