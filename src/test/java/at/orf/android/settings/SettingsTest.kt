/*
 * Exercises the settings screen of MainActivity under Robolectric. It checks the auto play switch
 * against SettingsRepository and the imprint and push entries against the navigation graph. It
 * also checks the battery section against the shadow PowerManager and the push list against the
 * test server. Helpers read the navigation back stack to see where a click led, and they idle the
 * main looper after each click so that navigation and view updates have run before anything is
 * asserted.
 */
package at.orf.android.settings

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.TestHost
import at.orf.android.settings.repository.SettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val host = TestHost()

    /**
     * The current back stack entry gives both the destination id and the arguments it was opened
     * with.
     */
    private fun MainActivity.destination() = findNavController(R.id.my_nav_host_fragment).currentBackStackEntry!!

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Idling runs the navigation and UI work posted by the click before the caller asserts.
        host.idle()
    }

    @Test
    fun autoPlaySwitchShowsAndStoresTheSetting() {
        val repository = GlobalContext.get().get<SettingsRepository>()
        // Stored before the activity starts, so the switch must show the saved value when the
        // screen appears.
        repository.enableAutoPlay(true)
        val activity = host.startApp().get()
        val switch = activity.findViewById<Switch>(R.id.auto_play_switch)
        assertTrue(switch.isChecked)
        activity.click(R.id.auto_play_switch)
        // A fresh repository over the same Gson and SharedPreferences reads what was stored, so
        // the check covers persistence rather than a value held in the shared instance.
        assertFalse(SettingsRepository(repository.gson, repository.sharedPreferences).getSetting().isAutoPlay)
    }

    @Test
    fun imprintOpensItsPageAndPushOpensThePushScreen() {
        val activity = host.startApp().get()
        activity.click(R.id.imprint)
        assertEquals(R.id.webview_dest, activity.destination().destination.id)
        assertEquals("https://orf.at/m/stories/datenschutz/", activity.destination().arguments?.getString("url"))
        assertEquals(activity.getString(R.string.imprint), activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // Navigating up returns to the settings screen so the push entry can be clicked.
        activity.onSupportNavigateUp()
        host.idle()
        activity.click(R.id.push)
        assertEquals(R.id.push_dest, activity.destination().destination.id)
        assertEquals(activity.getString(R.string.push_title), activity.destination().arguments?.getString("title"))
    }

    @Test
    fun batterySectionFollowsPowerManager() {
        val activity = host.startApp().get()
        val button = activity.findViewById<TextView>(R.id.batteryButton)
        // Robolectric starts without a battery exemption, so the button offers activation at full
        // opacity and the detail text is hidden.
        assertEquals(activity.getString(R.string.settings_activate_button), button.text)
        assertEquals(1.0f, button.alpha)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.battery_detail_text).visibility)
        activity.click(R.id.batteryButton)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)

        // After the exemption is set, a second activity is started so the section is shown in its
        // exempt state.
        shadowOf(activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(activity.packageName, true)
        val exempt = host.startApp().get()
        assertEquals(exempt.getString(R.string.settings_its_active_text), exempt.findViewById<TextView>(R.id.batteryButton).text)
        assertEquals(0.4f, exempt.findViewById<View>(R.id.batteryButton).alpha)
        exempt.click(R.id.battery_detail_text)
        // The detail link opens an intent whose data is a package: URI with the app's package
        // name.
        assertEquals("package:at.orf.android.orfoberoesterreich", shadowOf(exempt).nextStartedActivity.dataString)
    }

    @Test
    fun pushScreenListsTheServersMessagesAndRoutesATap() {
        val activity = host.startApp().get()
        activity.click(R.id.push)
        // On the first visit no push body is registered, so after the request arrives the list
        // must stay empty.
        host.nextRequest("/push/")
        host.idle()
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)

        host.bodies["/push/api/push/ooe.example"] = """[{"message":"Stau auf der A1","category":"Verkehr","url":"https://push.test/a1"}]"""
        // Leaving and reopening the push screen triggers a new fetch that now returns the one
        // registered message.
        activity.onSupportNavigateUp()
        host.idle()
        activity.click(R.id.push)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        host.waitFor { list.adapter!!.itemCount == 1 }
        // findViewHolderForAdapterPosition only finds holders that a layout pass has bound, so the
        // list is measured and laid out by hand in a 1000 by 1000 box.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        val item = list.findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertEquals("Stau auf der A1", item.text)
        item.performClick()
        host.idle()
        // Tapping a message opens the web view with its url, and the toolbar shows its category as
        // the title.
        assertEquals(R.id.webview_dest, activity.destination().destination.id)
        assertEquals("https://push.test/a1", activity.destination().arguments?.getString("url"))
        assertEquals("Verkehr", activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
