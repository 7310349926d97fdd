/*
 * Robolectric tests of app start, with TestHost providing MusicService and a local server. The
 * first test checks that Koin can build each listed repository, API and tracker, that the default
 * time zone is Vienna, that the OEWA session has its offer identifier and that the consent SDK is
 * ready. The second test starts MainActivity, draws its window into a PNG file and checks the
 * toolbar title.
 */
package at.orf.android

import android.graphics.Bitmap
import android.graphics.Canvas
import at.orf.android.api.PushApi
import at.orf.android.api.RabApi
import at.orf.android.api.RadioApi
import at.orf.android.oe3.oewa.OewaTracker
import at.orf.android.player.repository.ConfigRepository
import at.orf.android.player.repository.PlayerRepository
import at.orf.android.podcasts.repository.PodcastRepository
import at.orf.android.settings.repository.SettingsRepository
import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionType
import io.didomi.sdk.Didomi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val host = TestHost()

    @Test
    fun appStartInitialisesKoinTimeZoneMeasurementAndConsent() {
        val koin = GlobalContext.get()
        // koin.get throws if a type has no definition or its construction fails, so resolving each
        // type is itself the check.
        listOf(OewaTracker::class, ConfigRepository::class, PlayerRepository::class, PodcastRepository::class,
            SettingsRepository::class, RadioApi::class, RabApi::class, PushApi::class).forEach { koin.get<Any>(it) }
        assertEquals("Europe/Vienna", TimeZone.getDefault().id)
        assertEquals("YOUR_OEWA_OFFER_ID", IOLSession.getSessionForType(IOLSessionType.OEWA).offerIdentifier)
        assertTrue(Didomi.getInstance().isReady())
    }

    /**
     * The start as the host runs it: BaseApplication, then MainActivity resumed; writes a
     * screenshot of the first screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mainActivityStartsOnSettingsAndShowsIt() {
        // NATIVE graphics mode makes draw produce real pixels in the bitmap.
        val activity = host.startApp().get()
        val decor = activity.window.decorView
        // The bitmap takes the decor view's laid-out size. createBitmap throws if the width or
        // height is zero.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        // PNG is lossless, so the quality of 100 has no effect. The path is relative to the
        // working directory.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: ${file.absolutePath}")
        // The settings screen is the first one shown after start.
        assertEquals(activity.getString(R.string.title_settings),
            activity.findViewById<android.widget.TextView>(R.id.toolbar_title).text.toString())
    }
}
