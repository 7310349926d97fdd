/*
 * Bootstraps process-wide services at startup: onCreate starts the Koin container with the app,
 * radio, story and push modules, loads Joda time data, opens the OEWA measurement session,
 * initializes the Didomi consent SDK, then sets the JVM default time zone. Koin starts first so
 * that later lookups through it find their definitions.
 */
package at.orf.android

import android.app.Application
import android.util.Log
import at.orf.android.di.appModule
import at.orf.android.di.pushNetworkModule
import at.orf.android.di.rabNetworkModule
import at.orf.android.di.radioNetworkModule
import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionPrivacySetting
import de.infonline.lib.IOLSessionType
import io.didomi.sdk.Didomi
import io.didomi.sdk.DidomiInitializeParameters
import net.danlew.android.joda.JodaTimeAndroid
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import java.util.TimeZone

class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        initKoin()
        initJodaDateTime()
        initTimber()
        initOEWA()
        initDidomi()
        setDefaultTimeZone()
    }

    private fun setDefaultTimeZone() {
        // Changes the default for the whole process, so later zone-less formatting and parsing use
        // Vienna time whatever the device setting is. This runs last in onCreate.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"))
    }

    private fun initJodaDateTime() {
        JodaTimeAndroid.init(this)
    }

    private fun initTimber() {
    }

    private fun initOEWA() {
        // OEWA
        val iolSession = IOLSession.getSessionForType(IOLSessionType.OEWA)
        iolSession.initIOLSession(
                this,
                "YOUR_OEWA_OFFER_ID",
                false,
                IOLSessionPrivacySetting.LIN)
    }

    private fun initKoin() {
        // starting Koin
        startKoin {
            androidLogger(Level.NONE)
            androidContext(this@BaseApplication)
            modules(listOf(appModule, radioNetworkModule, rabNetworkModule, pushNetworkModule))
        }
    }

    private fun initDidomi() {
        // Any exception from Didomi setup is logged and swallowed, so a consent SDK failure does
        // not stop application startup.
        try {
            // Get the Didomi instance and call its initialize method
            Didomi.getInstance().initialize(
                this@BaseApplication,
                DidomiInitializeParameters(
                    apiKey = "YOUR_DIDOMI_API_KEY",
                    noticeId = null,
                    languageCode = "de"
                )
            )
        } catch (e: Exception) {
            Log.e("App", "Error while initializing the Didomi SDK", e)
        }
    }
}
