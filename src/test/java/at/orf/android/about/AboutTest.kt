package at.orf.android.about

import android.content.Intent
import android.widget.TextView
import androidx.navigation.findNavController
import at.orf.android.R
import at.orf.android.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @get:Rule
    val host = TestHost()

    @Test
    fun aboutShowsVersionAndCopyrightAndOpensItsLinks() {
        val activity = host.startApp().get()
        activity.findNavController(R.id.my_nav_host_fragment).navigate(R.id.about_dest)
        host.idle()
        assertEquals("Letztes Update: Version 2.4.4 (100057)", activity.findViewById<TextView>(R.id.version).text)
        // The year is read when the test runs, so the check holds in any year.
        assertTrue(activity.findViewById<TextView>(R.id.copy_right).text.endsWith(" - ${Calendar.getInstance().get(Calendar.YEAR)} Example Media"))
        for ((id, url) in listOf(R.id.imprint to R.string.imprint_url_oe3_imprint, R.id.about to R.string.imprint_url_about)) {
            activity.findViewById<TextView>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only its own click.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(activity.getString(url), intent.dataString)
        }
    }
}
