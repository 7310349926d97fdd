/*
 * Robolectric tests of MainActivity, run through TestHost with MusicService and a local server for
 * the APIs and streams. They cover tracking per destination, the toolbar and bottom bar, auto-play
 * once the config has loaded, the one-time battery request, foreground state reaching the service,
 * push intents and the mini player's live button. Tracking is read from the OEWA session's logged
 * events. Each navigation goes through the nav host's controller and then idles the main looper.
 */
package at.orf.android

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.FragmentNavigator
import at.orf.android.about.AboutFragment
import at.orf.android.oe3.oewa.OewaPath
import at.orf.android.oe3.oewa.OewaTracker
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.settings.repository.SettingsRepository
import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val host = TestHost()

    /**
     * Every tracked screen appends one event here, so last().category is the latest category and
     * size counts the hits.
     */
    private val hits = IOLSession.getSessionForType(IOLSessionType.OEWA).loggedEvents

    private fun MainActivity.navController() = findNavController(R.id.my_nav_host_fragment)

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Idling runs the fragment transaction and the destination listeners before the caller asserts
     * anything.
     */
    private fun MainActivity.navigate(destination: Int, arguments: android.os.Bundle? = null) {
        navController().navigate(destination, arguments)
        host.idle()
    }

    @Test
    fun eachDestinationSetsItsViewsTrackingAndTitle() {
        val activity = host.startApp().get()
        assertEquals("settings", hits.last().category)
        for ((destination, category) in listOf(R.id.sleep_timer_dest to "sleeptimer", R.id.about_dest to "about")) {
            activity.navigate(destination)
            assertEquals(category, hits.last().category)
            assertTrue(activity.shown(R.id.bottom_nav_view) && activity.shown(R.id.toolbar))
        }
        assertEquals(activity.getString(R.string.title_about), activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // push_dest and webview_dest must add no hits, so the count is taken before them.
        val count = hits.size
        // push_dest gets only a title here, so its url argument stays unset.
        activity.navigate(R.id.push_dest, bundleOf("title" to "News"))
        activity.navigate(R.id.webview_dest, bundleOf("title" to "Page", "url" to "https://page.test/"))
        assertEquals(count, hits.size)
        // The toolbar shows the title argument of webview_dest.
        assertEquals("Page", activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // Back stack is settings, about, push, webview, so navigating up pops webview and lands on
        // push_dest.
        assertTrue(activity.onSupportNavigateUp())
        assertEquals(R.id.push_dest, activity.navController().currentDestination?.id)
    }

    @Test
    fun liveDestinationHidesToolbarAndIsNotTrackedAgainAfterABroadcastPage() {
        val activity = host.startApp().get()
        val navController: NavController = activity.navController()
        // Adds a fragment destination under R.id.live_dest so that navigating to that id succeeds
        // and the activity's handling for it runs. The fragment shown, AboutFragment, plays no
        // part in the assertions.
        navController.graph.addDestination(navController.navigatorProvider.getNavigator(FragmentNavigator::class.java)
            .createDestination().apply { id = R.id.live_dest; className = AboutFragment::class.java.name })
        activity.navigate(R.id.live_dest)
        assertEquals("player", hits.last().category)
        assertFalse(activity.shown(R.id.toolbar))
        assertTrue(activity.shown(R.id.bottom_nav_view))
        // Tracks a broadcast page directly. The next visit to live must then add no hit.
        GlobalContext.get().get<OewaTracker>().trackCategory(OewaPath.Builder().category("sevendays/broadcast/1").build())
        val count = hits.size
        activity.navigate(R.id.live_dest)
        assertEquals(count, hits.size)
    }

    private fun startAfterConfig(): MainActivity {
        val activity = host.startApp().get()
        val repository = GlobalContext.get().get<ConfigRepository>()
        // Waits until the /rab/config body from TestHost is loaded, which shows in the live URL
        // now pointing at /media/.
        host.waitFor { repository.getShoutcastLiveUrl(activity).startsWith(host.server.url("/media/").toString()) }
        // Runs 600 ms of main-looper time so that work posted with a delay after the config loads
        // gets its turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return activity
    }

    @Test
    fun autoPlayStartsTheLiveStreamAfterStartOnlyWhenOn() {
        startAfterConfig()
        // Gives network threads 300 ms of real time to send any stream request before the queue is
        // checked.
        Thread.sleep(300)
        host.idle()
        // takeRequest with a zero timeout returns null once the queue is empty, which ends the
        // sequence. No /media/ request may be found.
        assertNull(generateSequence { host.server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }
            .firstOrNull { it.path!!.startsWith("/media/") })
        GlobalContext.get().get<SettingsRepository>().enableAutoPlay(true)
        startAfterConfig()
        // With auto-play on, the first stream request is the live URL with a userid query.
        assertTrue(host.nextRequest().path!!.startsWith("/media/live?userid="))
    }

    @Test
    fun batteryOptimisationIsRequestedOnceThreeSecondsAfterStart() {
        val activity = host.startApp().get()
        // The request fires only after 3 s of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:" + activity.packageName, request.dataString)
        // A second activity in the same app state starts nothing, so the request is made once.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun pauseAndResumeReachTheServiceAsForegroundState() {
        val controller = host.startApp()
        val service = host.service
        controller.pause()
        // waitFor is used because the state reaches the service through the session and the main
        // looper, not at once.
        host.waitFor { !service.appInForeground }
        controller.resume()
        host.waitFor { service.appInForeground }
    }

    @Test
    fun pushIntentsLandOnThePushScreenAndTheirPage() {
        // A category extra alone opens push_dest, with the category as the toolbar title.
        val controller = host.startApp(Intent().putExtra("category", "Sport"))
        assertEquals(R.id.push_dest, controller.get().navController().currentDestination?.id)
        assertEquals("Sport", controller.get().findViewById<TextView>(R.id.toolbar_title).text.toString())
        // A recreated activity keeps its restored back stack and does not handle the push again.
        controller.recreate()
        host.idle()
        val navController = controller.get().navController()
        assertEquals(R.id.push_dest, navController.currentDestination?.id)
        // settings_dest stays below push_dest in the restored back stack.
        assertEquals(R.id.settings_dest, navController.previousBackStackEntry?.destination?.id)
        // A url extra leads on to webview_dest, which carries that url as its argument.
        controller.newIntent(Intent().putExtra("category", "Wetter").putExtra("url", "https://push.test/"))
        host.idle()
        assertEquals(R.id.webview_dest, navController.currentDestination?.id)
        assertEquals("https://push.test/", navController.currentBackStackEntry?.arguments?.getString("url"))
    }

    @Test
    fun miniPlayerLiveButtonStartsLiveAndShowsTheSongTheServiceSent() {
        val now = org.joda.time.DateTime.now()
        // The broadcast spans now ±1 h and the item spans now −1 min to now +2 min, so "Song" is
        // the item playing now. DateTime.toString gives ISO 8601 with an offset.
        host.bodies["/radio/live"] = """[{"title":"Morning","startISO":"${now.minusHours(1)}","endISO":"${now.plusHours(1)}",
            "items":[{"id":7,"title":"Song","interpreter":"Band","startISO":"${now.minusMinutes(1)}","endISO":"${now.plusMinutes(2)}"}]}]"""
        val activity = startAfterConfig()
        activity.findViewById<View>(R.id.mp_live_button).performClick()
        host.waitFor { activity.findViewById<TextView>(R.id.title).text.toString() == "Song" }
        assertEquals("Band", activity.findViewById<TextView>(R.id.interpret).text.toString())
        assertEquals("Morning", activity.findViewById<TextView>(R.id.mp_broadcast_title).text.toString())
        assertTrue(activity.shown(R.id.mp_title_live) && !activity.shown(R.id.mp_live_button))
        // /media/ never answers, so the player keeps buffering and the progress bar stays shown.
        host.waitFor { activity.shown(R.id.progress_bar) }
    }
}
